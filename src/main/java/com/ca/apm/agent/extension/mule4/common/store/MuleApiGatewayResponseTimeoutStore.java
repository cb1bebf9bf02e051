package com.ca.apm.agent.extension.mule4.common.store;

import java.util.HashMap;
import java.util.Map;

public class MuleApiGatewayResponseTimeoutStore {
    private static final Map<String, String> METRIC_NAME_STORE = new HashMap<>();

    private MuleApiGatewayResponseTimeoutStore() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static void put(String classSimpleName, String metricName) {
        METRIC_NAME_STORE.put(classSimpleName, metricName);
    }

    public static String get(String classSimpleName) {
        return METRIC_NAME_STORE.get(classSimpleName);
    }
}
