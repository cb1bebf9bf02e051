package com.ca.apm.agent.extension.mule4.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrossTracerDataStore {
    private static final Map<String, Object> tracerDataStore = new ConcurrentHashMap<>();

    private CrossTracerDataStore() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static void put(String key, Object value) {
        Object valueObj = tracerDataStore.get(key);
        if (valueObj == null) {
            tracerDataStore.put(key, value);
        }
    }

    public static Object get(String key) {
        return tracerDataStore.get(key);
    }

    public static Object remove(String key) {
        return tracerDataStore.remove(key);
    }
}
