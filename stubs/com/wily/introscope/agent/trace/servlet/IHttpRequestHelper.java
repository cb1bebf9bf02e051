/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reads an HTTP request for the agent.
 */
package com.wily.introscope.agent.trace.servlet;

public interface IHttpRequestHelper {
    String getRequestURI(Object request);

    String getMethod(Object request);

    String getHeader(Object request, String name);
}
