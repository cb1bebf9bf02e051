/*
 * Starts the async HTTP frontend transaction for an incoming Mule request. Start trace takes a
 * request context as parameter 0 and pulls the Grizzly request out of it. It stores that request,
 * a map of request parameters, and the Mule app data from the listener in invocationData. The
 * overriding getters read these keys back, so they are stored before the base start trace runs.
 * After the base start trace, the flow, policy and plugin names, client ID and user ID are
 * attached as parameters on the frontend component. A missing request context or Grizzly request
 * stops the trace before the base tracer is called.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Frontend start tracer for Mule HTTP requests. Collects request parameters
 * and the Mule application data and decorates the frontend component with them.
 */
public class MuleHttpRequestAsyncFrontendStartTracer extends AsyncHttpFrontendStartTracer {
	
	/**
	 * Only the policy name key gets MuleKeywords.ATTR_KEY_PREFIX prepended. This flow key and the
	 * plugin, client ID and user ID keys are used exactly as written.
	 */
	private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
	private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
	private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
	private static final String ATTRIBUTE_CLIENT_ID = "Client ID";

	/**
	 * Header to read the user ID from. A null or blank value turns user ID capture off.
	 */
	private final String userIdHeaderField;
	
	private final IModuleFeedbackChannel moduleFeedback;

	public MuleHttpRequestAsyncFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		moduleFeedback = agent.IAgent_getModuleFeedback();
		userIdHeaderField = parameters.get("userid.header.parameter");
		ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
	}

	@Override
	protected IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData) {
		
		Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
		// A new helper is built for each call around the request that start trace stored. It gets
		// nothing to wrap when start trace returned before storing it.
		GrizzlyServletHelper servletRequestHelper = new GrizzlyServletHelper();
		servletRequestHelper.setGrizzlyServletHelper(grizzlyHttpRequest);
		servletRequestHelper.setFeedback(moduleFeedback);
		return servletRequestHelper;
	}

	@Override
	protected Object getHttpRequestObject(InvocationData invocationData) {
		
		Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());	
		return MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
	}

	@Override
	protected String getApplicationName(InvocationData invocationData) {

		MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
		// Returns null when no app data was stored, for example after an early return in start
		// trace.
		return muleAppData != null ? muleAppData.getFlowName() : null;
	}

	/**
	 * Update the transaction/aggregation name once the information is available.
	 * Transaction name will be getting updated based on the available data.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		// Recorded before the null checks, so it is taken even when the trace stops early.
		invocationData.storeWallClockStartTime();

		Object httpListener = invocationData.getInvocationObject();
		Object requestContext = invocationData.getInvocationParameterAsObject(0);

		if (requestContext == null) {

			if (moduleFeedback.isDebugEnabled()) {
				this.moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"requestContext parameter is NULL, will not process anything");
			}

			return;
		}

		Object grizzlyHttpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);

		if (grizzlyHttpRequest == null) {

			if (moduleFeedback.isDebugEnabled()) {
				this.moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"grizzlyHttpRequest parameter is NULL part of requestContext, will not process anything");
			}

			return;
		}

		// Read back by getHttpRequestHelper and getHttpRequestObject.
		invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), grizzlyHttpRequest);

		Map<String, String> parameters = prepareRequestParameters(grizzlyHttpRequest);
		invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);

		// The invocation object is the listener from which the flow, policy and plugin data are
		// extracted.
		MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);

		 if (moduleFeedback.isDebugEnabled()) 
		{
	         moduleFeedback.info(Mule4GatewayConstants.MODULE, "MuleHttpRequestAsyncFrontendStartTracer - " +muleAppData);
	    }

		invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

		super.ITracer_startTrace(tracerIndex, invocationData);
		// Runs after the base start trace, so the parameters go on the frontend component that
		// trace sets up.
		injectParameters(invocationData);
	}

	private Map<String, String> prepareRequestParameters(Object grizzlyHttpRequest) {

		// The path and URL entries are always put, even when their values are null. Example: a
		// request carrying the client ID header, with no user ID header configured, yields three
		// entries.
		Map<String, String> parameters = new HashMap<String, String>();
		String requestPath = MuleHttpOperationsDataFetcher.getPathFromRequest(grizzlyHttpRequest);
		String requestUrl = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(grizzlyHttpRequest);
		parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), requestPath);
		parameters.put(MuleRequestParamNames.REQUEST_URL.getValue(), requestUrl);

		Collection<String> headerNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(grizzlyHttpRequest);

		// Without header names, no client, correlation or user ID entries are added.
		if (headerNames == null || headerNames.isEmpty()) {

			return parameters;
		}

		String clientId = MuleRequestParamNames.CLIENT_ID.getValue();
		String corId = MuleRequestParamNames.COR_ID.getValue();

		if (headerNames.contains(clientId)) {
			String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(grizzlyHttpRequest, clientId);
			parameters.put(clientId, clientIdValue);
		}

		if (headerNames.contains(corId)) {
			String corIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(grizzlyHttpRequest, corId);
			parameters.put(corId, corIdValue);
		}

		if (monitorUserId() && headerNames.contains(userIdHeaderField)) {
			String userIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(grizzlyHttpRequest, userIdHeaderField);
			// Stored under the literal key "User ID", which injectParameters reads back.
			parameters.put("User ID", userIdValue);
		}

		return parameters;
	}

	@SuppressWarnings("unchecked")
	private void injectParameters(InvocationData invocationData) {

		MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());

		// Each app-data attribute is attached only when present, so a null app data adds none of
		// the three.
		if (muleAppData != null && muleAppData.hasFlowName()) {
			injectProperty(invocationData, ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
		}
		
		if (muleAppData != null && muleAppData.hasPolicyName()) {
			injectProperty(invocationData, MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, muleAppData.getPolicyName());
		}
		
		if (muleAppData != null && muleAppData.hasPluginName()) {
			injectProperty(invocationData, ATTRIBUTE_PLUGIN_NAME, muleAppData.getPluginName());
		}

		Map<String, String> parameters = (Map<String, String>) invocationData
				.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
		
		// A null map means start trace stopped before storing the parameters, so no client or user
		// ID is attached.
		if (parameters == null) {

			return;
		}

		String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());

		if (clientId != null) {
			injectProperty(invocationData, ATTRIBUTE_CLIENT_ID, clientId);
		}

		String userId = parameters.get("User ID");
		
		if (userId != null) {
			injectProperty(invocationData, "User ID", userId);
		}
	}
	
	private boolean monitorUserId() {
		
		// Trimming means a header name made only of spaces also turns user ID capture off.
		if (this.userIdHeaderField == null || this.userIdHeaderField.trim().isEmpty()) {
			
			return false;
		}
		
		return true;
	}

    @Override
 	public boolean ITracerFactory_isShutoff() {
    	
    	String version = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
 		
 		// The tracer stays active only when the base tracer is not shut off and the Mule version
 		// is either absent or the expected value.
 		if (!super.ITracerFactory_isShutoff() && (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version))) {
 			return false;
 		}
 		
 		return true;
 	}
    
    private void injectProperty(InvocationData invocationData, String key, String value) {
    	
    	// Uses the same "Frontend component" label that the end tracer reads its frontend
    	// transaction ID from.
    	this.asyncStack.decorateComponentWithParam(invocationData, key, value, "Frontend component");
    }
}
