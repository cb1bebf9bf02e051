/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the accessors for the request values the profile asks for. httprequest.header.NAME reads a header,
 * httprequest.attribute.NAME a request attribute, httprequest.parameter.NAME the parameter map; the user
 * id is the request header that introscope.agent.transactiontracer.userid.key names.
 */
package com.wily.introscope.agent.trace.servlet;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public class LoaderContext {
    private final IAgent agent;

    public LoaderContext(IAgent agent) {
        this.agent = agent;
    }

    public IDirectParameterAccessor getAccessor(String key) {
        final String name = key.substring(key.lastIndexOf('.') + 1);
        if (key.startsWith("httprequest.header.")) {
            return new IDirectParameterAccessor() {
                public Object IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request,
                        LoaderContext context, Map parameterMap) {
                    return helper.getHeader(request, name);
                }
            };
        }
        if (key.startsWith("httprequest.attribute.")) {
            return new IDirectParameterAccessor() {
                public Object IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request,
                        LoaderContext context, Map parameterMap) {
                    return helper.getAttribute(request, name);
                }
            };
        }
        if (key.startsWith("httprequest.parameter.")) {
            return new IDirectParameterAccessor() {
                public Object IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request,
                        LoaderContext context, Map parameterMap) {
                    Object value = parameterMap.get(name);
                    return value instanceof String[] ? ((String[]) value)[0] : value;
                }
            };
        }
        return null;
    }

    public IUserIDAccessor getUserIdAccessor() {
        return new IUserIDAccessor() {
            public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request) {
                String header = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.transactiontracer.userid.key");
                return header == null ? null : helper.getHeader(request, header);
            }
        };
    }
}
