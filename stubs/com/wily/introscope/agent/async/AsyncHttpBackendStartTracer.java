/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * starts an async HTTP backend call: names the backend through the directive's formatter, sends the
 * transaction's outgoing correlation header through the tracer's hook and records the HTTP method.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public abstract class AsyncHttpBackendStartTracer extends ASingleInstanceTracerFactory {
    protected final Module module = new Module("AsyncHttpBackend");

    public AsyncHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected abstract void insertHttpRequestHeader(InvocationData invocationData, String key, String value);

    protected abstract String getHttpMethod(InvocationData invocationData);

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        nameComponent(tracerIndex, invocationData);
        insertHttpRequestHeader(invocationData, "CorID", new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
        invocationData.getTraceParameters().put("HTTP Method", getHttpMethod(invocationData));
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
