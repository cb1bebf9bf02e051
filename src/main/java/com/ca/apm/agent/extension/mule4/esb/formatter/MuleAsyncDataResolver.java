/*
 * Resolves the URI, HTTP method, status code and status text of a traced HTTP exchange by reading
 * the agent's InvocationData through reflection, so the HTTP classes are never referenced at
 * compile time. The URI and method come from the first argument of the traced call, the request.
 * The status code and text come from the traced object itself, by following its superclass field
 * "builder" to that builder's "status" field. One shared instance is handed out by getInstance.
 * Where a reflected value is null, each lookup returns null, an empty string or 0 instead of
 * throwing.
 */
package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.util.ReflectionUtils;

import java.net.URI;

public class MuleAsyncDataResolver implements HttpDataResolver {

    /**
     * Created eagerly when the class loads; the class keeps no per-call state, so this single
     * instance serves all callers.
     */
    private static final HttpDataResolver instance = new MuleAsyncDataResolver();
    
    private MuleAsyncDataResolver()
    {
        // instantiate should be through getInstance(...) 
    }
    
    public static HttpDataResolver getInstance()
    {
        return instance;
    }

    @Override
    public URI getUri(IAgent iAgent, InvocationData data)
    {
        // Argument 0 of the traced call is taken as the request; a null request yields a null URI,
        // not an exception.
        Object request = data.getInvocationParameterAsObject(0);
        if (request == null) {
            MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
            return null;
        }

        // The request's "uri" field holds an object that is turned into a java.net.URI by calling
        // its toJavaNetURI method; the result is cast, so any other type would raise
        // ClassCastException here.
        Object uriNing = MuleGatewayReflectionUtil.getObjectFromField(request, "uri");
        if (uriNing == null) {
            MuleUtility.logDebug("uriNing was null on Grizzly HTTP outbound correlation");
            return null;
        }

        return (URI)MuleGatewayReflectionUtil.getObjectFromMethod(uriNing, "toJavaNetURI");
    }

    @Override
    public String getHttpMethod(IAgent iAgent, InvocationData invocationData)
    {
        Object request = invocationData.getInvocationParameterAsObject(0);
        if (request == null) {
            MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
            return "";
        }

        try
        {
            // The method name comes from the request's getMethod accessor; a null result becomes
            // an empty string, and any exception, including a failed String cast, is logged and
            // also mapped to an empty string.
            Object method = MuleGatewayReflectionUtil.getObjectFromMethod(request, "getMethod");

            return method != null ? (String) method : "";
        }
        catch (Exception e)
        {
            MuleUtility.logDebug("Error getting http method information: " + e.getMessage());
            return "";
        }
    }

    @Override
    public int getHttpStatusCode(IAgent iAgent, InvocationData invocationData)
    {
        // Unlike getUri and getHttpMethod, the status is read from the traced object, not from an
        // argument.
        Object requestHandler = invocationData.getInvocationObject();

        try
        {
            // The lookup for "builder" starts at the superclass of the traced object's runtime
            // class, so the code depends on the field being declared exactly one level up.
            Object responseBuilder = ReflectionUtils.getFieldValueOfObject(requestHandler.getClass().getSuperclass(), requestHandler, "builder");
            if(responseBuilder == null)
            {
                MuleUtility.logDebug("responseBuilder null when trying to get status code");
                return 0;
            }

            // The "status" field is looked up on the builder's own runtime class.
            Object statusObject = ReflectionUtils.getFieldValueOfObject(responseBuilder.getClass(), responseBuilder, "status");

            if(statusObject == null)
            {
                MuleUtility.logDebug("statusObject null when trying to get status code");
                return 0;
            }

            Object statusCode = MuleGatewayReflectionUtil.getObjectFromMethod(statusObject, "getStatusCode");

            if(statusCode == null)
            {
                MuleUtility.logDebug("statusCode null when trying to get status code");
                return 0;
            }
            else
            {
                // The cast unboxes the Integer returned by getStatusCode; 0 marks a code that
                // could not be obtained, so a missing builder, status or code all give 0.
                return (int) statusCode;
            }
        }
        catch (IllegalAccessException e)
        {
            MuleUtility.logDebug("IllegalAccessException when trying to get response code");
        }
        catch (NoSuchFieldException e)
        {
            MuleUtility.logDebug("NoSuchFieldException when trying to get response code");
        }

        // Reached only after one of the two reflection exceptions above has been logged; the
        // method then reports 0 instead of throwing.
        return 0;
    }

    @Override
    public String getHttpStatusMessage(IAgent iAgent, InvocationData invocationData)
    {
        Object requestHandler = invocationData.getInvocationObject();

        try
        {
            // Same walk as getHttpStatusCode, builder then status, but it ends with getStatusText,
            // and every failure gives an empty string; the log messages reuse the status-code
            // wording.
            Object responseBuilder = ReflectionUtils.getFieldValueOfObject(requestHandler.getClass().getSuperclass(), requestHandler, "builder");
            if(responseBuilder == null)
            {
                MuleUtility.logDebug("responseBuilder null when trying to get status code");
                return "";
            }

            Object statusObject = ReflectionUtils.getFieldValueOfObject(responseBuilder.getClass(), responseBuilder, "status");

            if(statusObject == null)
            {
                MuleUtility.logDebug("statusObject null when trying to get status code");
                return "";
            }

            Object statusText = MuleGatewayReflectionUtil.getObjectFromMethod(statusObject, "getStatusText");

            if(statusText == null)
            {
                MuleUtility.logDebug("statusText null when trying to get status code");
                return "";
            }
            else
            {
                return (String) statusText;
            }
        }
        catch (IllegalAccessException e)
        {
            MuleUtility.logDebug("IllegalAccessException when trying to get response code");
        }
        catch (NoSuchFieldException e)
        {
            MuleUtility.logDebug("NoSuchFieldException when trying to get response code");
        }

        // Reached only after a reflection exception from either field lookup has been logged.
        return "";
    }

}
