/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reads a servlet-style request for the agent, by key.
 */
package com.wily.introscope.agent.trace.servlet;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;
import java.util.Set;

public interface IServletRequestHelper extends IHttpRequestHelper {
    void setFeedback(IModuleFeedbackChannel feedback);

    byte[] getStoredRequestStream(Object request);

    Set getKeySet();

    Object get(Object request, Object servlet, Map parameterMap, LoaderContext context, Object key, String charEncoding);

    String getAttribute(Object request, String name);
}
