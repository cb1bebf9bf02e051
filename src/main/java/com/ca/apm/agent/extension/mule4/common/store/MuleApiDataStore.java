package com.ca.apm.agent.extension.mule4.common.store;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MuleApiDataStore {

    private static final Map<Long, WeakReference<MuleApiData>> MULE_API_DATA_STORE = new ConcurrentHashMap<>();

    private MuleApiDataStore() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static void putApiData(MuleApiData muleApiData) {
        if (muleApiData == null || muleApiData.getApiId() == null) return;

        WeakReference<MuleApiData> muleApiDataWR = MULE_API_DATA_STORE.get(muleApiData.getApiId());
        if (muleApiDataWR == null) {
            MULE_API_DATA_STORE.put(muleApiData.getApiId(), new WeakReference<>(muleApiData));
        }
    }

    public static boolean isApiDataExists(Long apiId) {
        if (apiId == null) {
            return false;
        }
        return MULE_API_DATA_STORE.containsKey(apiId);
    }
}
