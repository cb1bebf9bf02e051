/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * correlation of the current transaction across processes. Without an incoming header value the
 * transaction keeps its correlation id, or gets a new one; with one it adopts the first comma-separated
 * field of that value. The header value to send is "<correlation id>,<this transaction's id>".
 */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.async.AsyncTransactionContext;

import java.util.UUID;

public class CorrelationId {
    private final String outgoing;

    public CorrelationId() {
        this(null, false);
    }

    public CorrelationId(String incomingHeaderValue) {
        this(incomingHeaderValue, false);
    }

    public CorrelationId(String incomingHeaderValue, boolean replaceCurrent) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        SharedCrossProcessData data = transaction.getCrossProcessData();
        if (incomingHeaderValue != null && !incomingHeaderValue.trim().isEmpty()) {
            data.setCorrelationID(incomingHeaderValue.split(",")[0].trim());
        } else if (data.getCorrelationID() == null) {
            data.setCorrelationID(UUID.randomUUID().toString().replace("-", ""));
        }
        outgoing = data.getCorrelationID() + "," + transaction.getId();
    }

    public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
        return outgoing;
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        return outgoing;
    }
}
