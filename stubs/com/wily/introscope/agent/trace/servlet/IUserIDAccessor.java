/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reads the user of a request.
 */
package com.wily.introscope.agent.trace.servlet;

public interface IUserIDAccessor {
    String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request);
}
