/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * ends an async HTTP backend call: names its component and records the HTTP status from the tracer's hooks.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public abstract class AsyncHttpBackendEndTracer extends ASingleInstanceTracerFactory {

    public AsyncHttpBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract boolean isNullDataResolver();

    public abstract int getHttpStatusCode(InvocationData invocationData);

    public abstract String getHttpStatusMessage(InvocationData invocationData);

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        nameComponent(tracerIndex, invocationData);
        AsyncHttpFrontendEndTracer.recordStatus(this, isNullDataResolver(), getHttpStatusCode(invocationData),
                getHttpStatusMessage(invocationData), invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
