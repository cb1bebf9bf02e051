/*
 * Pulls HTTP data out of request, response and header objects typed only as Object, using method
 * calls and field reads through MuleGatewayReflectionUtil. Response helpers read the status code,
 * reason phrase and header map. On the request side, a request is reached from a context, its
 * header holder from the packet, and the mime headers from that holder, where a header can be
 * read, added or overwritten. Other helpers read the URL, path, header names and header values
 * from a request. Each method checks its first argument for null and then returns null, an empty
 * list or nothing.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * This class is used to fetch data from mule classes like HttpOperationsImpl
 * This is based on agent calling this method and this method gets info from class which are part of this module class loader
 * So no need for user class loader as of now
 *
 */
public class MuleHttpOperationsDataFetcher {

    private static final String GET_MESSAGE = "getMessage";
    private static final String GET_HTTP_HEADER = "getHttpHeader";
    private static final String GET_HTTP_REQUEST = "getRequest";
    private static final String GET_HEADERS = "getHeaders";
    private static final String GET_HEADER = "getHeader";
    private static final String GET_HEADER_VALUE_DC = "getValue";
    private static final String ADD_VALUE = "addValue";
    private static final String SET_STRING = "setString";
    private static final String GET_STATUS_CODE = "getStatusCode";
    private static final String GET_REASON_PHRASE = "getReasonPhrase";
    private static final String FLD_HEADERS = "headers";
    private static final String GET_URI = "getUri";
    private static final String GET_HEADER_VALUE = "getHeaderValue";
    private static final String GET_PATH = "getPath";
    private static final String TO_STRING = "toString";
    private static final String GET_HEADER_NAMES = "getHeaderNames";
    private static final String FLD_REQUEST_PACKET = "requestPacket";
    /**
     * Parameter type list naming java.lang.String; it goes with a one-element argument array so
     * the helper targets the single-String overload of getHeader, addValue, getValue, setString
     * and getHeaderValue.
     */
    private static final String [] STRING_PARAM = {String.class.getName()};

    private MuleHttpOperationsDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static Integer getStatusCodeFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }

        // The result is cast to Integer; a primitive int return is boxed by reflection and so
        // passes the cast.
        return (Integer) MuleGatewayReflectionUtil.getObjectFromMethod(defaultHttpResponse, GET_STATUS_CODE);
    }

    public static String getReasonPhraseFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }

        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(defaultHttpResponse, GET_REASON_PHRASE);
    }

    public static Map<String, String> getHeadersFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }

        // The headers field is read on the class two levels above the response's runtime class. If
        // the class is C extends B extends A, the field is read from A; a shorter hierarchy
        // returns null.
        Class baseHttpMessageClz = defaultHttpResponse.getClass().getSuperclass();
        if (baseHttpMessageClz == null) {
            return null;
        }

        Class baseMessageWithHeadersClz = baseHttpMessageClz.getSuperclass();
        if (baseMessageWithHeadersClz == null) {
            return null;
        }


        // The raw Map is returned under the Map<String, String> signature without checking its
        // entry types.
        return (Map)MuleGatewayReflectionUtil
                .getObjectFromField(baseMessageWithHeadersClz, defaultHttpResponse, FLD_HEADERS);
    }

    public static Object getHttpContent(Object filterChainContext) {
        if (filterChainContext == null) {
            return null;
        }

        return MuleGatewayReflectionUtil.getObjectFromMethod(filterChainContext, GET_MESSAGE);
    }

    public static Object getHttpRequestFromHRC(Object httpResponsePacket) {
        if (httpResponsePacket == null) {
            return null;
        }

        // Uses the helper's SC variant of the method call, as do getRequestFromRC,
        // getRequestUrlFromRequest, getPathFromRequest, getHeaderNameFromRequest and
        // getHeaderValueFromRequest.
        return MuleGatewayReflectionUtil
                .getObjectFromSCMethod(httpResponsePacket, GET_HTTP_REQUEST);
    }

    public static Object getHttpHeaderFromHRC(Object httpRequestPacket) {
        if (httpRequestPacket == null) {
            return null;
        }

        return MuleGatewayReflectionUtil.getObjectFromMethod(httpRequestPacket, GET_HTTP_HEADER);
    }

    public static Object getMimeHeadersFromHH(Object httpHeader) {
        if (httpHeader == null) {
            return null;
        }

        // Same two-level climb as getHeadersFromResponse: getHeaders is invoked as found on the
        // grandparent of the header object's class, and a missing level returns null.
        Class httpRequestPacketClz = httpHeader.getClass().getSuperclass();
        if (httpRequestPacketClz == null) {
            return null;
        }

        Class httpHeaderClz = httpRequestPacketClz.getSuperclass();
        if (httpHeaderClz == null) {
            return null;
        }

        return MuleGatewayReflectionUtil
                .getObjectFromMethod(httpHeaderClz, httpHeader, GET_HEADERS);

    }

    public static String getHeaderValueFromMH(Object mimeHeaders, String headerName) {
        if (mimeHeaders == null) {
            return null;
        }

        // The single-String getHeader call takes headerName, and its result is cast to String.
        return (String)MuleGatewayReflectionUtil.getObjectFromMethod(mimeHeaders, GET_HEADER,
                STRING_PARAM, new Object[] {headerName});
    }


    /**
     * Adds a header in two steps: addValue(headerName) returns a chunk object, and
     * setString(headerValue) on that chunk stores the value. A null chunk stops before setString.
     */
    public static void addHeaderToMH(Object mimeHeaders, String headerName, String headerValue) {
        if (mimeHeaders == null) {
            return;
        }

        Object dataChunk = MuleGatewayReflectionUtil.getObjectFromMethod(mimeHeaders, ADD_VALUE,
                STRING_PARAM, new Object[] {headerName});
        if (dataChunk == null) {
            return;
        }

        MuleGatewayReflectionUtil.getObjectFromMethod(dataChunk, SET_STRING,
                STRING_PARAM, new Object[] {headerValue});
    }

    /**
     * Unlike addHeaderToMH, the chunk comes from getValue(headerName), so only a header that
     * getValue returns is overwritten; when it returns null, nothing is written.
     */
    public static void updateHeaderToMH(Object mimeHeaders, String headerName, String headerValue) {
        if (mimeHeaders == null) {
            return;
        }

        Object dataChunk = MuleGatewayReflectionUtil.getObjectFromMethod(mimeHeaders, GET_HEADER_VALUE_DC,
                STRING_PARAM , new Object[] {headerName});
        if (dataChunk == null) {
            return;
        }

        MuleGatewayReflectionUtil.getObjectFromMethod(dataChunk, SET_STRING,
                STRING_PARAM, new Object[] {headerValue});
    }

    //GrizzlyHttpRequestAdapter

    public static Object getRequestFromRC(Object requestContext) {
        if (requestContext == null) {
            return null;
        }

        // This is the same SC-variant getRequest call as getHttpRequestFromHRC, applied to a
        // request context.
        return MuleGatewayReflectionUtil.getObjectFromSCMethod(requestContext, GET_HTTP_REQUEST);
    }

    public static Object getHttpRequestPacket(Object grizzlyHttpRequestAdapter) {
        if (grizzlyHttpRequestAdapter == null) {
            return null;
        }

        // Reads the requestPacket field on the adapter's direct superclass, not on its own class.
        return MuleGatewayReflectionUtil.getObjectFromField(grizzlyHttpRequestAdapter.getClass().getSuperclass(),
                grizzlyHttpRequestAdapter, FLD_REQUEST_PACKET);
    }

    public static String getRequestUrlFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            return null;
        }

        // Two calls: getUri on the request, then toString on the returned URI object; a null URI
        // gives null.
        Object uri = MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, GET_URI);
        if (uri == null) {
            return null;
        }

        return (String)MuleGatewayReflectionUtil.getObjectFromMethod(uri, TO_STRING);
    }

    public static String getPathFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            return null;
        }

        return (String)MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, GET_PATH);
    }

    public static Collection<String> getHeaderNameFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            // A null request yields an empty collection rather than null, unlike the other getters
            // in this class.
            return Collections.emptyList();
        }

        return (Collection<String>)MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, GET_HEADER_NAMES);
    }

    public static String getHeaderValueFromRequest(Object httpRequest, String headerName) {
        if (httpRequest == null) {
            return null;
        }

        // headerName goes in as the single String argument of getHeaderValue, and the result is
        // cast to String.
        return (String)MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, GET_HEADER_VALUE,
                STRING_PARAM , new Object [] {headerName});
    }

}
