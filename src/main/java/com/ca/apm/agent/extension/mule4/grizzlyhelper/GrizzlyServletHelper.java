/*
 * Adapts an HTTP request, handled as a plain Object, to the servlet request helper interface so a
 * servlet tracer can read request data from it. Each value is fetched by calling request methods
 * by name through MuleGatewayReflectionUtil. The central get method maps a configured key either
 * to one of these readers or to a parameter accessor from the LoaderContext. The flow name is
 * cached in muleAppData on first use. Query parameters come from the request stored by
 * setGrizzlyServletHelper, so that setter must run before post parameters are asked for. Many
 * servlet-only lookups return null or an empty array.
 */
package com.ca.apm.agent.extension.mule4.grizzlyhelper;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.trace.servlet.IDirectParameterAccessor;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;
import com.wily.introscope.agent.trace.servlet.LoaderContext;
import com.wily.introscope.agent.urlgroup.TomcatUtil;
import com.wily.introscope.spec.agent.bizdef.KBizDefConstants;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Servlet helper for Grizzly http tracer
 */

public class GrizzlyServletHelper implements IServletRequestHelper {

    /**
     * Parameter type names for the single String argument of getHeader and getAttribute, passed
     * along with the argument values when those methods are called by name.
     */
    private static final String[] STRING_PARAM = new String[]{String.class.getName()};

    /*
    * httpRequest object (Request Facade)
    * */
    private Object grizzlyHttpRequest;

    /**
     * Mule application data taken from the first listener passed to getApplicationName or
     * getServletContextName; once set it is reused, and later listener arguments are ignored.
     */
    private MuleAppData muleAppData;

    /**
     * Keys that get answers through the named readers. Like the two sets below, it is static,
     * filled once in the static block and returned directly by its getter, so every instance
     * shares it and a caller that changes it changes it for all.
     */
    private static final Set<String> keySet = new HashSet<>();
    private static final Set<String> postKeySet = new HashSet<>();
    private static final Set<String> extraKeySet = new HashSet<>();

    /**
     * Debug channel set through setFeedback; it is null until then, and while null
     * getPostParameterMap logs nothing.
     */
    private IModuleFeedbackChannel fFeedback = null;

    static {
        keySet.add("Context Path");
        keySet.add("Scheme");
        keySet.add("Server Name");
        keySet.add("Server Port");
        keySet.add("URL");
        keySet.add("URL Query");
        keySet.add("Refering URL");
        keySet.add("CorGUID");
        keySet.add("Session ID");
        keySet.add("Application Name");
        keySet.add("HTTP Method");
        keySet.add("Remote Client Address");
        keySet.add("User ID");

        extraKeySet.add("introscope.agent.HttpServletTracer.headerParameters");
        extraKeySet.add("XWTG");
        extraKeySet.add("introscope.agent.HttpServletTracer.cookieParameters");
        postKeySet.add("introscope.agent.HttpServletTracer.postParameters");
    }

    public GrizzlyServletHelper() {
    }

    /**
     * Stores the request that getParameterMap(Object) reads from, whatever its argument; call it
     * before get is asked for the post parameters key, which depends on that read.
     */
    public void setGrizzlyServletHelper(Object httpRequest) {
        this.grizzlyHttpRequest = httpRequest;
    }

    /**
     * Loads muleAppData lazily from the listener on the first call and returns its flow name; the
     * same cache serves getServletContextName, so both return the flow of whichever listener came
     * first.
     */
    public String getApplicationName(Object request, Object httpListener) {
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(httpListener);
        }
        return muleAppData.getFlowName();
    }

    public String getMethod(Object grizzlyHttpRequest) {
        // The method value is an object, not text; its getMethodString result gives the method
        // name, and a null object yields null instead of a failed call.
        Object methodObj = MuleGatewayReflectionUtil.getObjectFromSCMethod(grizzlyHttpRequest, "getMethod");
        if (methodObj == null) return null;
        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(methodObj, "getMethodString");
    }

    public String getRequestURI(Object grizzlyHttpRequest) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(grizzlyHttpRequest, "getRequestURI");
    }

    public String getQueryString(Object grizzlyHttpRequest) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(grizzlyHttpRequest, "getQueryString");
    }

    // Query parameters are read from the request stored via setGrizzlyServletHelper
    public Map getParameterMap(Object request) {
        return (Map) MuleGatewayReflectionUtil.getObjectFromSCMethod(grizzlyHttpRequest, "getQueryParams");
    }

    public String getServerName(Object request) {
        // The server name is read through a method called serverName and turned into text with its
        // toString.
        Object serverName = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "serverName");
        if (serverName == null) return null;

        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(serverName, "toString");
    }

    public String getLocalAddr(Object request) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getLocalAddress");
    }

    public int getServerPort(Object request) {
        // The result is unboxed, so a null from the reflective call throws; inside get that throw
        // is caught and the key gives null.
        return ((Integer) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getServerPort"));
    }

    public String getProtocol(Object request) {
        Object protocol = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getProtocol");
        if (protocol == null) return null;

        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(protocol, "getProtocolString");
    }

    public int getRemotePort(Object request) {
        return ((Integer) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getRemotePort"));
    }

    public String getRemoteAddr(Object request) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getRemoteAddress");
    }

    public String getHeader(Object request, String name) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getHeader",
                STRING_PARAM, new Object[]{name});
    }

    public Enumeration getHeaderNames(Object request) {
        // Header names come in two steps: the headers object from getHeaders, then its names
        // iterable. A null at either step gives null, which every caller here treats as having no
        // headers.
        Object headers = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getHeaders");
        if (headers == null) return null;

        Iterable<String> headerNamesIterable = (Iterable<String>) MuleGatewayReflectionUtil.getObjectFromSCMethod(headers, "names");
        if (headerNamesIterable == null) return null;

        final Iterator<String> headerNamesIterator = headerNamesIterable.iterator();

        // Wraps the iterator as an Enumeration that can be walked only once, so each scan below
        // asks for a fresh one.
        return new Enumeration() {

            @Override
            public boolean hasMoreElements() {
                return headerNamesIterator.hasNext();
            }

            @Override
            public Object nextElement() {
                return headerNamesIterator.next();
            }
        };
    }

    public Object getServletConfig(Object httpListener) {
        // The listener serves as its own config, so the Application Name branch of get passes the
        // servlet argument straight to getServletContextName.
        return httpListener;
    }

    public Object getServletContext(Object httpListener) {

        return null;
    }

    public String getServletName(Object httpListener) {

        // Uses the listener's simple class name as the servlet name.
        return httpListener.getClass().getSimpleName();
    }

    public String getServletContextName(Object httpListener) {
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(httpListener);
        }
        return muleAppData.getFlowName();
    }

    public String safeGetServletContextName(Object httpListener) {
        return getServletContextName(httpListener);
    }

    public String safeGetServletContextStringIdentifier(Object request, Object servletConfig) {

        return null;
    }

    public InputStream getResourceAsStream(Object servlet, String resource) {

        return null;
    }

    public URL getResource(Object servlet, String resource) {

        return null;
    }

    public String getRealPath(Object servlet, String resource) {

        return null;
    }

    public Object getSession(boolean create, Object request) {

        // Always null, so getSessionId gets null from getId and the Session ID key resolves to
        // null.
        return null;
    }

    public String getId(Object session) {

        return null;
    }

    public Object getServletInputStream(Object servlet, byte[] bytes) {

        return null;
    }

    @Override
    public byte[] getStoredRequestStream(Object request) {

        return null;
    }

    public String getRequestedSessionId(Object request) {

        return null;
    }

    public String getAttribute(Object request, String name) {
        Object attribute = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getAttribute"
                , STRING_PARAM, new Object[]{name});
        // Any attribute value is turned into text with toString; a missing attribute gives null.
        return attribute != null ? attribute.toString() : null;
    }

    public String getContextPath(Object request) {

        return null;
    }

    public String getRemoteUser(Object request) {

        return null;
    }

    public Object[] getCookies(Object request) {

        // Returns an empty array rather than null, so callers can loop over it without a check.
        return new Object[0];
    }

    public String getScheme(Object request) {

        return null;
    }

    public String getServletPath(Object request) {

        return null;
    }

    public BufferedReader getReader(Object request) {

        return null;
    }

    public Map getParameterMap(Object request, String encoding) {

        return null;
    }

    public String getCharacterEncoding(Object request) {

        // The character encoding is only logged by getPostParameterMap; the parameter maps here
        // are not decoded with it.
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getCharacterEncoding");
    }

    public Object getServerPortAsInteger(Object request) {
        // Boxes the port from getServerPort and throws in the same way when the port is missing.
        return getServerPort(request);
    }

    public String getSessionAttribute(Object httpSession, String name) {

        return null;
    }

    public String getSessionValue(Object httpSession, String name) {

        return null;
    }

    public Set getKeySet() {
        return keySet;
    }

    public Set getPostKeySet() {
        return postKeySet;
    }

    public Set getExtraKeySet() {
        return extraKeySet;
    }

    /**
     * Resolves one configured key for the tracer. Only String keys are handled. Prefixed keys go
     * to a parameter accessor looked up in the context under the full key, named keys go to the
     * readers in this class, and any other key gives null. Any Throwable other than ThreadDeath
     * turns into a null result, so a failing reader never stops the trace.
     */
    public Object get(Object grizzlyHttpRequest, Object servlet, Map parameterMap, LoaderContext context, Object key, String charEncoding) {
        if (key == null) {
            return null;
        }
        if (!(key instanceof String)) {
            return null;
        }

        String s = key.toString();
        try {
            if (s.startsWith("httprequest.header.")) {
                return activateAccessor(grizzlyHttpRequest,
                        context,
                        (IDirectParameterAccessor) context.getAccessor(s)
                        , parameterMap);
            } else if (s.startsWith("httprequest.attribute.")) {
                return activateAccessor(grizzlyHttpRequest,
                        context,
                        (IDirectParameterAccessor) context.getAccessor(s),
                        parameterMap);
            } else if (s.startsWith("httpsession.attribute.")) {
                return activateAccessor(grizzlyHttpRequest,
                        context,
                        (IDirectParameterAccessor) context.getAccessor(s)
                        , parameterMap);
            } else if (s.startsWith("httprequest.parameter.")) {
                // The caller's parameterMap is filled only while it is empty, so it works as a
                // cache shared across keys for one request: the first parameter key loads it and
                // later keys reuse it.
                if (parameterMap.isEmpty()) {
                    Map requestParameters = getParameterMap(grizzlyHttpRequest, charEncoding);
                    parameterMap.putAll(requestParameters);
                }

                return activateAccessor(grizzlyHttpRequest,
                        context,
                        (IDirectParameterAccessor) context.getAccessor(s)
                        , parameterMap);
            } else if (s.equals("introscope.agent.HttpServletTracer.postParameters")) {
                if (parameterMap.isEmpty()) {
                    Map requestParameters = getParameterMap(grizzlyHttpRequest, charEncoding);
                    parameterMap.putAll(requestParameters);
                }

                // The map loaded above is the baseline; getPostParameterMap keeps only request
                // parameters that are absent from it or differ from it, and an empty result
                // becomes null.
                Map postParameters = getPostParameterMap(grizzlyHttpRequest, parameterMap, charEncoding);
                return postParameters != null && postParameters.size() > 0 ? postParameters : null;
            } else if (s.equals("User ID")) {
                // User ID comes from the context's user id accessor, which is handed this helper
                // and the request.
                return context.getUserIdAccessor().IUserIDAccessor_accessUserID(this, grizzlyHttpRequest);
            } else if (s.equals("Context Path")) {
                return getContextPath(grizzlyHttpRequest);
            } else if (s.equals("Scheme")) {
                return getScheme(grizzlyHttpRequest);
            } else if (s.equals("Server Port")) {
                // The port is returned as text, so 8081 becomes "8081".
                return Integer.toString(getServerPort(grizzlyHttpRequest));
            } else if (s.equals("Remote Client Address")) {
                return getRemoteAddr(grizzlyHttpRequest);
            } else if (s.equals("Server Name")) {
                return getServerName(grizzlyHttpRequest);
            } else if (s.equals("URL")) {
                return getRequestURI(grizzlyHttpRequest);
            } else if (s.equals("URL Query")) {
                return getQueryString(grizzlyHttpRequest);
            } else if (s.equals("Refering URL")) {
                // The referring URL is read from the Referer header, spelled as the HTTP standard
                // spells it.
                return getHeader(grizzlyHttpRequest, "Referer");
            } else if (s.equals("CorGUID")) {
                String correlation = getAttribute(grizzlyHttpRequest, s);
                // An attribute of "0" is treated as no correlation id, the same as a missing one.
                return correlation != null && !correlation.equals("0") ? correlation : null;
            } else if (s.equals("Session ID")) {
                return getSessionId(grizzlyHttpRequest);
            } else if (s.equals("Application Name")) {
                return getServletContextName(getServletConfig(servlet));
            } else if (s.equals("HTTP Method")) {
                return getMethod(grizzlyHttpRequest);
            } else if (s.equals("introscope.agent.HttpServletTracer.headerParameters")) {
                return getHeaderParamMap(grizzlyHttpRequest);
            } else if (s.equals("XWTG")) {
                return getXWTGParamMap(grizzlyHttpRequest);
            } else if (s.equals("introscope.agent.HttpServletTracer.cookieParameters")) {
                return getCookieMap(grizzlyHttpRequest);
            } else if (s.equals("x-apm-bt")) {
                // Looks up x-apm-bt among the header names, ignoring case and surrounding spaces.
                return getExternalbtParamter(grizzlyHttpRequest);
            } else if (s.equals("x-apm-bt")) {
                return getBRTMbtParamter(grizzlyHttpRequest);
            }
        }
        catch (ThreadDeath td) {
            // ThreadDeath is rethrown so thread termination is not swallowed along with the other
            // errors.
            throw td;
        } catch (Throwable e) {
            return null;
        }

        return null;
    }

    private Object getSessionId(Object request) {
        try {
            // Tries the current session's id first without creating a session. If that throws, it
            // falls back to the id the request asked for, and a second failure gives null.
            return getId(getSession(false, request));
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            try {
                return getRequestedSessionId(request);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable e1) {
                return null;
            }
        }
    }

    private Object activateAccessor(Object request, LoaderContext context, IDirectParameterAccessor accessor, Map parameterMap) {
        // A key with no registered accessor in the context gives null.
        if (accessor != null) {
            return accessor.IParameterAccessor_accessParameter(this, request, context, parameterMap);
        } else {
            return null;
        }
    }

    /*
    Construct a map containing the POST parameters: every entry of the request's parameter map whose key is
    missing from `fParameterMap` or whose first value differs from the one held there.
     */
    private Map getPostParameterMap(Object grizzlyHttpRequest, Map fParameterMap, String parEncoding) {
        // The result starts empty, so a missing request parameter map gives an empty map rather
        // than null.
        Map fPostParameterMap = new HashMap();
        String requestEncoding = getCharacterEncoding(grizzlyHttpRequest);

        if (fFeedback != null && fFeedback.isDebugEnabled()) {
            fFeedback.debug("getPostParameterMap: URI=" + getRequestURI(grizzlyHttpRequest) + ", fParameterMap=" + fParameterMap + ", parEncoding=" + parEncoding + ", requestEncoding=" + requestEncoding);
        }

        // I cant see how this could happen but lets just double
        // check just in case
        Map requestParameterMap = getParameterMap(grizzlyHttpRequest);
        if (requestParameterMap == null) {
            return fPostParameterMap;
        }

        // Walk example: request params a="1", b=["2"], c="3" against fParameterMap a=["1"], c="4".
        // Here a matches the baseline's first value and is skipped, b is absent and is added as
        // "2", and c differs and is added as "3".
        for (Iterator iterator = requestParameterMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();

            String value = null;
            Object objValue = entry.getValue();
            // Only a String, or the first element of a String array, is kept as the value; any
            // other type leaves it null.
            if (objValue instanceof String) {
                value = (String) objValue;
            } else if (objValue instanceof String[]) {
                value = ((String[]) objValue)[0];
            }
            if (fParameterMap.get(key) == null) {
                fPostParameterMap.put(key, value);
            } else if (fParameterMap.get(key) instanceof String && !fParameterMap.get(key).equals(value)) {
                fPostParameterMap.put(key, value);
            } else if (fParameterMap.get(key) instanceof String[]) {
                String queryValue = ((String[]) fParameterMap.get(key))[0];
                if (!value.equals(queryValue)) {
                    fPostParameterMap.put(key, value);
                }
            }
        }

        return fPostParameterMap;
    }

    public Map<String, String> getCookieMap(Object request) {
        return null;
    }

    public String getBRTMbtParamter(Object request) {
        // Scans every header name, trimmed and lowercased, for x-apm-bt. When several names match,
        // the last one's value wins, and no headers or no match gives null.
        String header = null;
        Enumeration headerNames = getHeaderNames(request);
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerKey = (String) headerNames.nextElement();
                if (headerKey != null && headerKey.trim().toLowerCase().equals("x-apm-bt")) {
                    header = getHeader(request, headerKey);
                }
            }
            return header;
        }
        return header;
    }

    public String getExternalbtParamter(Object request) {
        // Runs the same scan as getBRTMbtParamter and gives the same result for the same request.
        String header = null;
        Enumeration headerNames = getHeaderNames(request);
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerKey = (String) headerNames.nextElement();
                if (headerKey != null && headerKey.trim().toLowerCase().equals("x-apm-bt")) {
                    header = getHeader(request, headerKey);
                }
            }
            return header;
        }
        return header;
    }

    /**
     * Returns the parameters of the X-WTG-Info header in Map format
     *
     * @param servletRequest
     * @return Map of X-WTG-Info Parameters
     */
    public Map<String, String> getXWTGParamMap(Object servletRequest) {
        // Finds the x-wtg-info header by a trimmed, case-insensitive name match and keeps the
        // value of the last match.
        String xWTGParam = null;
        Enumeration httpHeaderNamesEnumeration = getHeaderNames(servletRequest);
        if (httpHeaderNamesEnumeration != null) {
            String xWTGHeaderName;

            while (httpHeaderNamesEnumeration.hasMoreElements()) {
                xWTGHeaderName = (String) httpHeaderNamesEnumeration.nextElement();
                if (xWTGHeaderName != null
                        && xWTGHeaderName.trim().toLowerCase().equals(
                        "x-wtg-info")) {
                    xWTGParam = getHeader(servletRequest, xWTGHeaderName);
                }

            }

        }
        if (xWTGParam != null) {
            Map xWTGInfoParamMap = new HashMap();
            int startIndex = 0;
            // The value is used only if it starts, ignoring case, with the known prefix and has
            // text after it. With a prefix of length P and a value of length P+6, the last six
            // characters are parsed. A value that is exactly the prefix resets startIndex to 0 and
            // gives null.
            if (xWTGParam.toLowerCase().startsWith(
                    KBizDefConstants.kBizXWTGINFOHeaderStartValue)) {
                startIndex += KBizDefConstants.kBizXWTGINFOHeaderStartValue
                        .length();
                if (startIndex < xWTGParam.length()) {
                    xWTGParam = xWTGParam.substring(startIndex);
                } else {
                    startIndex = 0;
                }
            }

            if (startIndex > 0) {
                // Now the query string must be assumed to be UTF-8 encoded
                // string
                try {
                    // The remainder is parsed as a query string with UTF-8 into xWTGInfoParamMap;
                    // an empty result or an unsupported encoding gives null.
                    TomcatUtil.parseParameters(xWTGInfoParamMap, xWTGParam,
                            "UTF-8");
                    if (xWTGInfoParamMap != null && xWTGInfoParamMap.size() > 0) {
                        return xWTGInfoParamMap;
                    } else {
                        return null;
                    }

                } catch (UnsupportedEncodingException unsupportedEncoding) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the Header parameters in Map format
     *
     * @param servletRequest
     * @return Map of Header Parameters
     */
    public Map getHeaderParamMap(Object servletRequest) {
        // Collects every header except cookie, x-wtg-info and host, matched trimmed and
        // case-insensitively. The map is created on the first kept header, so a request with none
        // gives null rather than an empty map. A name that repeats keeps only its last value.
        Enumeration httpHeaderNamesEnumeration = getHeaderNames(servletRequest);
        Map headersMap = null;
        if (httpHeaderNamesEnumeration != null) {
            String headerName;
            String headerValue;
            while (httpHeaderNamesEnumeration.hasMoreElements()) {
                headerName = (String) httpHeaderNamesEnumeration.nextElement();
                if (headerName != null
                        && !headerName.trim().toLowerCase().equals(
                        "cookie")

                        && !headerName.trim().toLowerCase().equals(
                        "x-wtg-info")) {
                    if (!headerName.trim().toLowerCase().equals(
                            "host")) {

                        headerValue = getHeader(servletRequest, headerName);
                        if (headersMap == null) {
                            headersMap = new HashMap();
                            headersMap.put(headerName, headerValue);
                        } else {
                            headersMap.put(headerName, headerValue);
                        }
                    }
                }
            }
        }
        return headersMap;
    }

    @Override
    public void setFeedback(IModuleFeedbackChannel iModuleFeedbackChannel) {
        // Turns on the debug logging in getPostParameterMap when this channel has debug enabled.
        fFeedback = iModuleFeedbackChannel;
    }
}
