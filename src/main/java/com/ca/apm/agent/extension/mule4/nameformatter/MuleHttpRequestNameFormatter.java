/*
 * Builds a trace name from a template by putting the Mule flow name in place of "{flowName}" and a
 * request URL in place of "{URL}". Flow data comes from the invocation data under the
 * MULE_FLOW_APP_DATA key when a tracer has stored it there, and is otherwise extracted from the
 * invocation object. The URL comes from the agent's URL normalization of a stored Grizzly request,
 * falling back to the REQUEST_PATH entry of the request-parameter map. A placeholder whose value
 * cannot be found stays in the name as written.
 */
package com.ca.apm.agent.extension.mule4.nameformatter;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Map;

public class MuleHttpRequestNameFormatter implements INameFormatter {

    private static final String FLOW_NAME = "{flowName}";
    private static final String URL = "{URL}";
    private static final char COLON = ':';
    private static final char UNDER_SCORE = '_';
    private final IModuleFeedbackChannel moduleFeedback;
    private final IAgent agent;
    private final String charEncoding;

    public MuleHttpRequestNameFormatter(IAgent agent) {
        this.agent = agent;
        // Read once at construction and passed to every URL normalization made by this formatter.
        this.charEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
        moduleFeedback = agent.IAgent_getModuleFeedback();
    }

    public String INameFormatter_format(final String s, final InvocationData invocationData) {
        // Data stored earlier by a tracer takes priority; extraction from the invocation object
        // runs only when nothing was stored.
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData == null) {
            Object muleObject = invocationData.getInvocationObject();
            muleAppData = MuleExtractData.getMuleAppData(muleObject);
        }
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpRequestNameFormatter - MuleAppData - "
            + muleAppData);
        }
        String formattedName = s;
        // With no app data or no flow name, the "{flowName}" placeholder is left in the result
        // unchanged.
        if (muleAppData != null) {
            if (muleAppData.hasFlowName()) {
                formattedName = StringUtils.replace(formattedName, FLOW_NAME, muleAppData.getFlowName());
            }
        }

        String baseUrl = null;
        Object invocationParameterAsObject = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        // Normalization runs only when a Grizzly request object was put into the invocation data;
        // it is given an empty map as its second argument.
        if (invocationParameterAsObject != null) {
            GrizzlyServletHelper servletHelper = new GrizzlyServletHelper();
            servletHelper.setGrizzlyServletHelper(invocationParameterAsObject);
            servletHelper.setFeedback(moduleFeedback);
            Object httpRequestPacketObj = MuleHttpOperationsDataFetcher.getHttpRequestPacket(invocationParameterAsObject);
            baseUrl = UrlGroupingProvider.getNormalizedURL(agent, Collections.emptyMap(), servletHelper,
                            httpRequestPacketObj, invocationData, charEncoding);
        }

        Map<String, String> properties = (Map<String, String>) invocationData.get(
				MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        // Because isEmpty treats null and "" alike, an empty normalized URL also falls back to the
        // request path.
        if (isEmpty(baseUrl) && properties != null) {
            baseUrl = properties.get(MuleRequestParamNames.REQUEST_PATH.getValue());
        }
              
        if(!isEmpty(baseUrl))
        {
        	// Colons become underscores before substitution, e.g. template "App|{flowName}|{URL}"
        	// with flow "main" and path "/orders:list" gives "App|main|/orders_list".
        	baseUrl = baseUrl.replace(COLON, UNDER_SCORE);
        	formattedName = StringUtils.replace(formattedName, URL, baseUrl);
        	
        }

        return formattedName;
    }

    /**
     * True for null or a zero-length string; whitespace-only strings count as present.
     */
    private boolean isEmpty(String s) {
        if (s != null && !s.isEmpty()) {
            return false;
        }
        return true;
    }
}
