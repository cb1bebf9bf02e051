/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reads one configured request value.
 */
package com.wily.introscope.agent.trace.servlet;

import java.util.Map;

public interface IDirectParameterAccessor {
    Object IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context,
            Map parameterMap);
}
