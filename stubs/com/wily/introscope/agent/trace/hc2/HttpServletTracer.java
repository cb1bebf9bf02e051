/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * an HTTP frontend that reads the request through the tracer's servlet request helper: the helper's
 * keys and the httprequest.header/parameter/attribute keys that the profile lists, and the form parameters
 * of a request body that the helper kept.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;
import com.wily.introscope.agent.trace.servlet.LoaderContext;
import com.wily.introscope.agent.urlgroup.TomcatUtil;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpServletTracer extends FrontendTracer implements IInvocationDataParameterCallback {
    private static final Module MODULE = new Module("HttpServletTracer");
    private static final String REQUEST_VALUES = "HttpServletTracer.requestValues";
    private static final String[][] PROFILE_KEYS = {
            {"introscope.agent.transactiontracer.parameter.httprequest.headers", "httprequest.header."},
            {"introscope.agent.transactiontracer.parameter.httprequest.parameters", "httprequest.parameter."},
            {"introscope.agent.transactiontracer.parameter.httprequest.attributes", "httprequest.attribute."}};

    public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected abstract IServletRequestHelper getHttpServletRequestHelper(InvocationData invocationData, IAgent agent,
            Object request);

    protected abstract Object getHttpRequestObject(InvocationData invocationData);

    protected abstract Object getServletObject(InvocationData invocationData);

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        Object request = getHttpRequestObject(invocationData);
        Object servlet = getServletObject(invocationData);
        IServletRequestHelper helper = getHttpServletRequestHelper(invocationData, getAgent(), request);
        String charEncoding = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
        LoaderContext context = new LoaderContext(getAgent());
        Map parameterMap = new HashMap();
        byte[] storedBody = helper.getStoredRequestStream(request);
        if (storedBody != null) {
            // a request body that the helper kept: its form parameters
            try {
                TomcatUtil.parseParameters(parameterMap, new String(storedBody, "ISO-8859-1"),
                        charEncoding == null ? "UTF-8" : charEncoding);
            } catch (UnsupportedEncodingException e) {
                getModuleFeedback().warn(MODULE, "Unsupported encoding " + charEncoding);
            }
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Object key : keys(helper)) {
            Object value = helper.get(request, servlet, parameterMap, context, key, charEncoding);
            if (value != null) {
                values.put(key.toString(), value);
            }
        }
        invocationData.put(REQUEST_VALUES, values);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    private List<Object> keys(IServletRequestHelper helper) {
        List<Object> keys = new ArrayList<Object>(helper.getKeySet());
        for (String[] profileKey : PROFILE_KEYS) {
            String names = getAgent().IAgent_getIndexedProperties().getProperty(profileKey[0]);
            if (names == null) {
                continue;
            }
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    keys.add(profileKey[1] + name.trim());
                }
            }
        }
        return keys;
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {
        Object values = invocationData.get(REQUEST_VALUES);
        if (values != null) {
            parameters.putAll((Map) values);
        }
    }
}
