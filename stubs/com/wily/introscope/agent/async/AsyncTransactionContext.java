/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the current thread's transaction: its id, its cross-process data, the async frontend it opened and
 * that frontend's decorations. A frontend start opens it, the frontend end closes it; it is made on
 * first use otherwise.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncTransactionContext {
    private static final ThreadLocal<AsyncTransactionContext> CURRENT = new ThreadLocal<AsyncTransactionContext>();
    private static final AtomicLong IDS = new AtomicLong();

    private final String id = "txn-" + IDS.incrementAndGet();
    private final SharedCrossProcessData crossProcessData = new SharedCrossProcessData();
    private final Map<String, Map<String, String>> decorations = new HashMap<String, Map<String, String>>();
    private AsyncComponentInvocation frontend;

    public static AsyncTransactionContext current() {
        AsyncTransactionContext context = CURRENT.get();
        return context != null ? context : open();
    }

    public static AsyncTransactionContext open() {
        AsyncTransactionContext context = new AsyncTransactionContext();
        CURRENT.set(context);
        return context;
    }

    public static void close() {
        CURRENT.remove();
    }

    public String getId() {
        return id;
    }

    public SharedCrossProcessData getCrossProcessData() {
        return crossProcessData;
    }

    AsyncComponentInvocation getFrontend() {
        return frontend;
    }

    void setFrontend(AsyncComponentInvocation frontend) {
        this.frontend = frontend;
    }

    Map<String, String> getDecorations(String componentType) {
        Map<String, String> params = decorations.get(componentType);
        if (params == null) {
            params = new LinkedHashMap<String, String>();
            decorations.put(componentType, params);
        }
        return params;
    }

    /** An async component of the transaction. */
    public static class AsyncComponentInvocation {
        public String componentName;
        public String transactionId;

        public AsyncComponentInvocation(String componentName, String transactionId) {
            this.componentName = componentName;
            this.transactionId = transactionId;
        }
    }
}
