/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the tracer's view of the current transaction.
 */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

public class ComponentTracer {
    public SharedCrossProcessData getCrossProcessDataCache() {
        return AsyncTransactionContext.current().getCrossProcessData();
    }
}
