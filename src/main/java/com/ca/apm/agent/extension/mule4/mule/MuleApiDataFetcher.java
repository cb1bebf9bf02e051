/*
 * Reads an API id from a Mule API object by reflection in two steps: it calls getTrackingInfo on
 * the API, then getId on that result. One public method wraps the id in a new MuleApiData, and the
 * other returns the bare Long. A null api, or a null tracking-info result, yields null.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

/**
 * This class is used to get information from mule API.
 */
public class MuleApiDataFetcher {

    private static final String GET_TRACKING_INFO = "getTrackingInfo";
    private static final String GET_ID = "getId";

    /**
     * Throwing here means the class is used only through its static methods.
     */
    private MuleApiDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static MuleApiData getMuleApiData(Object api) {
        if (api == null) {
            return null;
        }

        Object trackingInfo = MuleGatewayReflectionUtil.getObjectFromMethod(api, GET_TRACKING_INFO);
        if (trackingInfo == null) {
            return null;
        }

        MuleApiData muleApiData = new MuleApiData();
        // The cast requires getId to yield a Long; any other numeric type throws
        // ClassCastException here.
        muleApiData.setApiId((Long) MuleGatewayReflectionUtil.getObjectFromMethod(trackingInfo, GET_ID));

        return muleApiData;
    }

    public static Long getApiIdFromApi(Object api) {
        if (api == null) {
            return null;
        }

        Object trackingInfo = MuleGatewayReflectionUtil.getObjectFromMethod(api, GET_TRACKING_INFO);
        if (trackingInfo == null) {
            return null;
        }

        return (Long) MuleGatewayReflectionUtil.getObjectFromMethod(trackingInfo, GET_ID);
    }
}
