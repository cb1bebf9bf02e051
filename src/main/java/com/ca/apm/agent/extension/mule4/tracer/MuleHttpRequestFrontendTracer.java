package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracer class for tracing mule 4.x http requests.
 *
 */
public class MuleHttpRequestFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {

  /**
   * The name of the Flow Name Attribute Key
   */
  private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";

  /**
   * The name of the Policy Name Attribute Key
   */
  private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";

  /**
   * The name of the Plugin Name Attribute Key
   */
  private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";

  /**
   * The name of the Client ID Attribute Key
   */
  private static final String ATTRIBUTE_CLIENT_ID = "Client ID";

  private final IModuleFeedbackChannel moduleFeedback;


  /**
   * Constructor.
   *
   * @param agent             The Introscope agent.
   * @param parameters        The parameters given to the tracer during configuration
   * @param pi                A class which provides identification mechanism for the joinPoint that this tracer is instrumenting
   * @param sampleTracedObject a sample instance of the object that this tracer is instrumenting.
   */
  public MuleHttpRequestFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pi,
                                       Object sampleTracedObject) {
    super(agent, parameters, pi, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
  }

  /**
   * Captures the request data in InvocationData and stores it for the response tracer.
   *
   * @param frontendId     used to uniquely identify a TracerFrontend among all other TracerFrontends of each
   *                       activationId.
   * @param invocationData contains the context information for the current implementation method invocation.
   */
  @Override
  public void ITracer_startTrace(int frontendId, InvocationData invocationData) {
    // Must run before getWallClockStartTime() is read for the request data below. The early
    // returns that follow skip super.ITracer_startTrace, so those invocations start no frontend
    // trace.
    invocationData.storeWallClockStartTime();
    Object objHttpListener = invocationData.getInvocationObject();
    Object objRequestContext = invocationData.getInvocationParameterAsObject(0);
    if (objRequestContext == null) {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "requestContext parameter is NULL, will not process anything");
      }
      return;
    }
    Object httpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(objRequestContext);
    if (httpRequest == null) {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "httpRequest parameter is NULL part of requestContext, will not process anything");
      }
      return;
    }
    // Path and URL are always put, possibly as null. Client and correlation IDs are put only when
    // their headers are present.
    Map<String, String> paramMap = prepareRequestParameters(httpRequest);
    invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), paramMap);
    MuleAppData flowAppData = MuleExtractData.getMuleAppData(objHttpListener);
    if (moduleFeedback.isDebugEnabled()) {
      moduleFeedback.info(Mule4GatewayConstants.MODULE,
          "MuleHttpRequestFrontendTracer - " + flowAppData);
    }
    invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), flowAppData);

    // Key shared with MuleHttpResponseTracer, which rebuilds it from the same request object.
    // Example: flow "main" and hex hash "1a2b" give "main1a2b". Both tracers must build it the
    // same way, or the response cannot find this entry.
    String objHashCode = MuleExtractData.getFlowName(flowAppData) + MuleExtractData.getHexHashCode(httpRequest);
    MuleRequestData mrd = new MuleRequestData();
    mrd.setStartTime(invocationData.getWallClockStartTime());
    mrd.setRequestPath(paramMap.get(MuleRequestParamNames.REQUEST_PATH.getValue()));
    // Null when the header is absent; the response tracer then skips correlation.
    mrd.setCorrelationId(paramMap.get(MuleRequestParamNames.COR_ID.getValue()));
    mrd.setFlowName(flowAppData.getFlowName());
    mrd.setObjHashCode(objHashCode);
    // MuleHttpResponseTracer.ITracer_finishTrace removes this entry. If no response is traced for
    // the key, nothing shown here removes it.
    CrossTracerDataStore.put(objHashCode, mrd);
    if (moduleFeedback.isDebugEnabled()) {
      moduleFeedback.debug(Mule4GatewayConstants.MODULE,
          "MuleHttpRequestFrontendTracer - Request Data : " + mrd);
    }
    // Registered before super.ITracer_startTrace so addParameters can read the flow data and
    // request parameters stored above.
    invocationData.setParameterCallback(this);
    super.ITracer_startTrace(frontendId, invocationData);
  }

  private Map<String, String> prepareRequestParameters(Object httpRequest) {
    Map<String, String> paramMap = new HashMap<>();
    String path = MuleHttpOperationsDataFetcher.getPathFromRequest(httpRequest);
    String url = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(httpRequest);
    paramMap.put(MuleRequestParamNames.REQUEST_PATH.getValue(), path);
    paramMap.put(MuleRequestParamNames.REQUEST_URL.getValue(), url);
    Collection<String> headerNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(httpRequest);
    // With no headers the map keeps only the path and URL, so no client or correlation ID is
    // recorded.
    if (headerNames == null || headerNames.isEmpty()) {
      return paramMap;
    }
    String clientIdName = MuleRequestParamNames.CLIENT_ID.getValue();
    String corIdName = MuleRequestParamNames.COR_ID.getValue();
    if (headerNames.contains(clientIdName)) {
      String clientId = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, clientIdName);
      paramMap.put(clientIdName, clientId);
    }
    if (headerNames.contains(corIdName)) {
      paramMap.put(corIdName, MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, corIdName));
    }
    return paramMap;
  }

  /**
   * Adds the flow, policy, plugin and client ID attributes to the trace parameters.
   *
   * @param invocationData contains the context information for the current implementation method invocation.
   * @param hashtable      the parameters to add to
   */
  @Override
  public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map hashtable) {
    // Absent when startTrace returned early, in which case all three flow attributes are skipped.
    // Only the policy name gets the prefix.
    MuleAppData flowAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
    if (flowAppData != null && flowAppData.hasFlowName()) {
      hashtable.put(ATTRIBUTE_FLOW_NAME, flowAppData.getFlowName());
    }
    if (flowAppData != null && flowAppData.hasPolicyName()) {
      hashtable.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, flowAppData.getPolicyName());
    }
    if (flowAppData != null && flowAppData.hasPluginName()) {
      hashtable.put(ATTRIBUTE_PLUGIN_NAME, flowAppData.getPluginName());
    }

    Object mapObject = invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
    @SuppressWarnings("unchecked") Map<String, String> requestParams = (Map<String, String>) mapObject;
    // Null when startTrace returned before storing the request parameters.
    if (requestParams == null) {
      return;
    }
    String clientIdValue = requestParams.get(MuleRequestParamNames.CLIENT_ID.getValue());
    if (clientIdValue != null) {
      hashtable.put(ATTRIBUTE_CLIENT_ID, clientIdValue);
    }
  }

}
