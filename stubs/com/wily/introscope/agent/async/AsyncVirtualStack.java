/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the async frontend of the current transaction and its decorations.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.Map;

public class AsyncVirtualStack {
    private static final AsyncVirtualStack INSTANCE = new AsyncVirtualStack();

    public static AsyncVirtualStack getInstance(IAgent agent) {
        return INSTANCE;
    }

    /** The open async frontend of the current transaction, or null. */
    public static AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(
            InvocationData invocationData) {
        return AsyncTransactionContext.current().getFrontend();
    }

    public void putAsyncFrontendInfoToTransactionCache(InvocationData invocationData,
            AsyncTransactionContext.AsyncComponentInvocation frontendInfo) {
        AsyncTransactionContext.current().setFrontend(frontendInfo);
    }

    public void decorateComponentWithParam(InvocationData invocationData, String key, String value,
            String componentType) {
        AsyncTransactionContext.current().getDecorations(componentType).put(key, value);
    }

    public String getComponentDecoratedWithParam(InvocationData invocationData, String key, String componentType) {
        return AsyncTransactionContext.current().getDecorations(componentType).get(key);
    }

    Map<String, String> getDecorations(String componentType) {
        return AsyncTransactionContext.current().getDecorations(componentType);
    }
}
