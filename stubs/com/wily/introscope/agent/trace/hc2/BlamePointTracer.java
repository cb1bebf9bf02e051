/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a blame point; its start names the component from the directive's template through its formatter.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        nameComponent(tracerIndex, invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
