/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a frontend; its start opens the thread's transaction and names the frontend component, its finish
 * closes the transaction.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        AsyncTransactionContext.open();
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        if (invocationData.getComponentNameAt(tracerIndex) != null) {
            AsyncTransactionContext.close();
        }
    }
}
