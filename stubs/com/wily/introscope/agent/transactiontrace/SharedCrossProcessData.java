/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the cross-process data of one transaction: its correlation id and the parameters it sends on.
 */
package com.wily.introscope.agent.transactiontrace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedCrossProcessData {
    private volatile String correlationID;
    private final Map<String, String> paramsOut = new ConcurrentHashMap<String, String>();

    public String getCorrelationID() {
        return correlationID;
    }

    void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public String getStringParamOut(String name) {
        return paramsOut.get(name);
    }

    public void addParamOut(String name, String value) {
        if (name != null && value != null) {
            paramsOut.put(name, value);
        }
    }
}
