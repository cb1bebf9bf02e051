package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

/**
 * This class is used to fetch data from policy classes like CorsResponse/RateLimitInfo
 * This is based on agent calling this method and this method gets info from class which are part of this module class loader
 * So no need for user class loader as of now
 *
 */
public class MulePolicyDataFetcher {

    private static final String GET_AVAILABLE_QUOTA = "getAvailableQuota";
    private static final String GET_MAXIMUM_ALLOWED_REQUESTS = "getMaximumAllowedRequests";
    private static final String GET_REMAINING_FRAME = "getRemainingFrame";
    private static final String [] STRING_PARAM = {String.class.getName()};

    private static final long INVALID_LONG_VALUE = -1;

    private MulePolicyDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static String getHeaderValueFromCorsResponse(Object corsResponse, String headerKey) {
        if (corsResponse == null) {
            return null;
        }

        return (String)MuleGatewayReflectionUtil.getObjectFromMethod(corsResponse, "get",
                STRING_PARAM , new Object[] {headerKey});
    }

    public static long getAvailableQuotaFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }
        Object availableQuotaObj = MuleGatewayReflectionUtil.getObjectFromMethod(rateLimitResponse,
                GET_AVAILABLE_QUOTA);

        return availableQuotaObj != null ? (Long)availableQuotaObj : INVALID_LONG_VALUE;
    }

    public static long getMaximumAllowedRequestsFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }

        Object maxAllowedRequestsObj = MuleGatewayReflectionUtil.getObjectFromMethod(rateLimitResponse,
                GET_MAXIMUM_ALLOWED_REQUESTS);

        return maxAllowedRequestsObj != null ? (Long)maxAllowedRequestsObj : INVALID_LONG_VALUE;
    }

    public static long getRemainingFrameFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }

        Object remainFrameObj = MuleGatewayReflectionUtil.getObjectFromMethod(rateLimitResponse,
                GET_REMAINING_FRAME);

        return remainFrameObj != null ? (Long)remainFrameObj : INVALID_LONG_VALUE;
    }
}
