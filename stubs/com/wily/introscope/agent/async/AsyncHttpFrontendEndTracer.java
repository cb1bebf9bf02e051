/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * closes the async HTTP frontend of the current transaction. Its start takes the HTTP status from the
 * tracer's hooks; its finish reports the frontend component with its decorations, transaction id and
 * status, and closes the transaction.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public abstract class AsyncHttpFrontendEndTracer extends ASingleInstanceTracerFactory {
    static final Module MODULE = new Module("AsyncHttp");
    private static final String STATUS_CODE = "Status Code";
    private static final String STATUS_MESSAGE = "Status Message";

    public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract boolean isNullDataResolver();

    public abstract int getHttpStatusCode(InvocationData invocationData);

    public abstract String getHttpStatusMessage(InvocationData invocationData);

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        if (AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData) == null) {
            return;
        }
        recordStatus(this, isNullDataResolver(), getHttpStatusCode(invocationData),
                getHttpStatusMessage(invocationData), invocationData);
    }

    static void recordStatus(ASingleInstanceTracerFactory tracer, boolean nullDataResolver, int code, String message,
            InvocationData invocationData) {
        tracer.getModuleFeedback().debug(MODULE, tracer.getClass().getSimpleName() + " - HTTP status " + code
                + " from " + (nullDataResolver ? "the tracer" : "its data resolver"));
        invocationData.getTraceParameters().put(STATUS_CODE, String.valueOf(code));
        invocationData.getTraceParameters().put(STATUS_MESSAGE, message);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        AsyncTransactionContext.AsyncComponentInvocation frontend =
                AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        Map<String, Object> trace = invocationData.getTraceParameters();
        if (frontend == null || !trace.containsKey(STATUS_CODE)) {
            return;
        }
        invocationData.setComponentNameAt(tracerIndex, frontend.componentName);
        trace.putAll(AsyncVirtualStack.getInstance(getAgent()).getDecorations("Frontend component"));
        trace.put("Transaction ID", frontend.transactionId);
        AsyncTransactionContext.close();
    }
}
