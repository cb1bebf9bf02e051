package com.ca.apm.agent.extension.mule4.gateway.util;

/**
 * Enum to hold various Mule Gateway Extension Constants
 */
public enum Mule4Gateway {
    METRIC_SEPARATOR(":");

    private final String value;

    Mule4Gateway(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
