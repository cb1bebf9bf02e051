/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * URL grouping. No URL groups are configured here, so the normalized URL is the request's URL.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;

import java.util.Map;

public class UrlGroupingProvider {
    private UrlGroupingProvider() {
    }

    public static String getNormalizedURL(IAgent agent, Map urlGroups, IServletRequestHelper helper, Object request,
            InvocationData invocationData, String charEncoding) {
        return request == null ? null : helper.getRequestURI(request);
    }
}
