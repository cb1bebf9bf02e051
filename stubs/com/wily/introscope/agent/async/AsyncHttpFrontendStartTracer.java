/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * opens an async HTTP frontend: a new transaction, the frontend component named through the directive's
 * formatter, kept in the transaction; URL, method and application name from the tracer's hooks.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public abstract class AsyncHttpFrontendStartTracer extends ASingleInstanceTracerFactory {
    protected final AsyncVirtualStack asyncStack;

    public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        asyncStack = AsyncVirtualStack.getInstance(agent);
    }

    protected abstract IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData);

    protected abstract Object getHttpRequestObject(InvocationData invocationData);

    protected abstract String getApplicationName(InvocationData invocationData);

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        AsyncTransactionContext transaction = AsyncTransactionContext.open();
        nameComponent(tracerIndex, invocationData);
        asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData,
                new AsyncTransactionContext.AsyncComponentInvocation(invocationData.getComponentNameAt(tracerIndex),
                        transaction.getId()));
        Map<String, Object> trace = invocationData.getTraceParameters();
        IHttpRequestHelper helper = getHttpRequestHelper(invocationData);
        Object request = getHttpRequestObject(invocationData);
        if (request != null) {
            putIfSet(trace, "URL", helper.getRequestURI(request));
            putIfSet(trace, "HTTP Method", helper.getMethod(request));
        }
        putIfSet(trace, "Application Name", getApplicationName(invocationData));
    }

    private static void putIfSet(Map<String, Object> trace, String key, String value) {
        if (value != null) {
            trace.put(key, value);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
