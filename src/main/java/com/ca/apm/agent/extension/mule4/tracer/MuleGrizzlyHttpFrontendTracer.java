/*
 * Traces inbound HTTP requests that arrive through a Grizzly-based listener by adapting them to
 * the agent's servlet-style tracer. ITracer_startTrace takes the request from the first invocation
 * parameter and stores it in the InvocationData, along with a map of path, URL and selected header
 * values, so the helper and request-object overrides and later tracers can read them. It then
 * builds a MuleRequestData record keyed by flow name plus a request hash string, and puts it in
 * CrossTracerDataStore after the superclass trace has started. Because it registers itself as the
 * parameter callback, IInvocationDataParameterCallback_addParameters later copies flow, policy,
 * plugin, user and client values into the trace properties.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.HttpServletTracer;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleGrizzlyHttpFrontendTracer extends HttpServletTracer  {

	/**
	 * The flow, plugin and client ID keys go into the properties as written, while the policy key
	 * gets the MuleKeywords.ATTR_KEY_PREFIX prefix in addParameters.
	 */
	private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
	private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
	private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
	private static final String ATTRIBUTE_CLIENT_ID = "Client ID";

	/**
	 * Read from the "userid.header.parameter" tracer parameter; a null or blank value turns
	 * user-ID capture off through monitorUserId.
	 */
	private final String userIdHeaderField;
	private final IModuleFeedbackChannel moduleFeedback;

	public MuleGrizzlyHttpFrontendTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		moduleFeedback = agent.IAgent_getModuleFeedback();
		userIdHeaderField = parameters.get("userid.header.parameter");
		// Hands this tracer's feedback channel to the shared ModuleFeedbackHolder singleton.
		ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
	}

	@Override
	protected IServletRequestHelper getHttpServletRequestHelper(InvocationData invocationData, IAgent agent,
			Object request) {

		// Reads the request that ITracer_startTrace stored under GRIZZLY_HTTP_REQUEST; when that
		// method returned early, nothing was stored under the key.
		Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
		GrizzlyServletHelper helper = new GrizzlyServletHelper();
		helper.setGrizzlyServletHelper(grizzlyHttpRequest);
		helper.setFeedback(moduleFeedback);
		return helper;
	}

	@Override
	protected Object getHttpRequestObject(InvocationData invocationData) {
		final Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
		// Returns the packet fetched from the stored Grizzly request, not the raw invocation
		// parameter.
		return MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
	}

	@Override
	protected Object getServletObject(InvocationData invocationData) {
		return invocationData.getInvocationObject();
	}

	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
		// The start time is captured before any early return so it can be copied into the request
		// record further down.
		invocationData.storeWallClockStartTime();
		final Object httpListener = invocationData.getInvocationObject();

		final Object requestContext = invocationData.getInvocationParameterAsObject(0);
		// Both early returns happen before super.ITracer_startTrace, so that call stores no
		// invocation-data entries, starts no servlet trace and adds no record to the store.
		if (requestContext == null) {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"requestContext parameter is NULL, will not process anything");
			}
			return;
		}

		final Object grizzlyHttpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);
		if (grizzlyHttpRequest == null) {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"grizzlyHttpRequest parameter is NULL part of requestContext, will not process anything");
			}
			return;
		}

		// populate the invoaction data for further downstream tracers
		invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), grizzlyHttpRequest);
		// The map is stored as well so addParameters can read the user ID and client ID back
		// later.
		Map<String, String> parameters = prepareRequestParameters(grizzlyHttpRequest);
		invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);

		final MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);

		// The info message is written only when debug is enabled.
		if (moduleFeedback.isDebugEnabled())
			moduleFeedback.info(Mule4GatewayConstants.MODULE,
					"MuleHttpRequestFrontendTracer - " + muleAppData);

		invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

		// Concatenates the flow name with the string from getHexHashCode; for flow "orders" and
		// hash string "1a2b" the key is "orders1a2b".
		final String objHashCode = MuleExtractData.getFlowName(muleAppData) + MuleExtractData.getHexHashCode(grizzlyHttpRequest);

		//prepare request data
		MuleRequestData requestData = new MuleRequestData();
		requestData.setStartTime(invocationData.getWallClockStartTime());
		requestData.setRequestPath(parameters.get(MuleRequestParamNames.REQUEST_PATH.getValue()));
		// The correlation ID is null when the request had no such header, because
		// prepareRequestParameters adds it only when present.
		requestData.setCorrelationId(parameters.get(MuleRequestParamNames.COR_ID.getValue()));
		requestData.setFlowName(muleAppData.getFlowName());
		requestData.setObjHashCode(objHashCode);

		SharedCrossProcessData crossProcessDataCache = getComponentTracer().getCrossProcessDataCache();

		// The transaction trace ID and caller component ID come from the component tracer's
		// cross-process cache and are read before the superclass start.
		requestData.setTxnTraceId(crossProcessDataCache.getStringParamOut("TxnTraceId"));
		requestData.setCallerComponentId(crossProcessDataCache.getStringParamOut("Caller Component ID"));

		if (moduleFeedback.isDebugEnabled()) {
			moduleFeedback.debug(Mule4GatewayConstants.MODULE,
					"MuleHttpRequestFrontendTracer - Request Data : " + requestData);
		}

		// Registered before the superclass start so the agent routes parameter collection to this
		// class's addParameters.
		invocationData.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, invocationData);

		// The component name is read only after the superclass call, and the record is stored last
		// so readers of CrossTracerDataStore get it with every field set.
		requestData.setComponentName(invocationData.getComponentNameAt(tracerIndex));

		//store the data in cache map
		CrossTracerDataStore.put(objHashCode, requestData);
	}

	/**
	 * Path and URL are always put, even when null; each header value is added only when its exact
	 * name appears in the request's header names, and the user ID goes under the literal key "User
	 * ID", which addParameters reads back.
	 */
	private Map<String, String> prepareRequestParameters(Object httpRequest) {
		Map<String, String> parameters = new HashMap<>();

		String requestPath = MuleHttpOperationsDataFetcher.getPathFromRequest(httpRequest);
		String requestUri = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(httpRequest);

		parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), requestPath);
		parameters.put(MuleRequestParamNames.REQUEST_URL.getValue(), requestUri);

		Collection<String> headerNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(httpRequest);
		// With no header names, the map holds only the path and URL entries.
		if (headerNames == null || headerNames.isEmpty()) {
			return parameters;
		}

		String clientIdName = MuleRequestParamNames.CLIENT_ID.getValue();
		String corIdName = MuleRequestParamNames.COR_ID.getValue();

		if (headerNames.contains(clientIdName)) {
			String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, clientIdName);
			parameters.put(clientIdName, clientIdValue);
		}

		if (headerNames.contains(corIdName)) {
			parameters.put(corIdName,
					MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, corIdName));
		}

		// monitorUserId is checked first, so a null or blank header name never reaches contains.
		if (monitorUserId() && headerNames.contains(userIdHeaderField)) {
			String userIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, userIdHeaderField);
			parameters.put("User ID", userIdValue);
		}

		return parameters;
	}

	private boolean monitorUserId() {
		// For example, a value of "  " trims to empty and disables monitoring.
		return userIdHeaderField != null && !userIdHeaderField.trim().isEmpty();
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, @SuppressWarnings("rawtypes") Map properties) {
		// The superclass fills in its properties first; a later put with the same key overwrites
		// the superclass value.
		super.IInvocationDataParameterCallback_addParameters(invocationData, properties);

		MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
		// Null app data means startTrace returned early, so all three app attributes are skipped.
		if (muleAppData != null && muleAppData.hasFlowName()) {
			properties.put(ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
		}

		if (muleAppData != null && muleAppData.hasPolicyName()) {
			properties.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, muleAppData.getPolicyName());
		}

		if (muleAppData != null && muleAppData.hasPluginName()) {
			properties.put(ATTRIBUTE_PLUGIN_NAME, muleAppData.getPluginName());
		}

		@SuppressWarnings("unchecked")
		Map<String, String> parameters = (Map<String, String>) invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
		// Null when startTrace returned before storing the map, so no user or client attribute is
		// added.
		if (parameters == null) {
			return;
		}

		String userId = parameters.get("User ID");
		if (userId != null) {
			properties.put("User ID", userId);
		}

		String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());
		if (clientId != null) {
			properties.put(ATTRIBUTE_CLIENT_ID, clientId);
		}
	}
}
