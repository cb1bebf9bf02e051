/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * correlates an async frontend with the call that continues it; here it names its component from the directive, so that its run shows in the trace.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class AsyncFrontendCorrelationTracer extends ASingleInstanceTracerFactory {

    public AsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        nameComponent(tracerIndex, invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
