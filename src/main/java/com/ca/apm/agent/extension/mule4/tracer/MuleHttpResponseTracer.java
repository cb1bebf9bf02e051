/*
 * Runs when an HTTP response is ready and ties it to the request that the request frontend tracer
 * recorded. At start it reads the request handler and HTTP request from fields of the invoked
 * callback object by reflection. It rebuilds the store key from the flow name and the request's
 * hex hash code, and uses the stored request data for correlation and the request path. It saves
 * the status code and reason phrase for the attribute callback. At finish it removes the stored
 * entry and records the time since the request started as an average metric, so the start step
 * must run first to leave the key.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracer which captures calculated metric data and other incoming parameters.
 */
public class MuleHttpResponseTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

  /**
   * Keys in the invocation data; the status and reason keys are also used as the attribute names
   * copied in the parameter callback.
   */
  private static final String REASON_PHRASE = "Reason Phrase";
  private static final String STATUS_CODE = "Status Code";
  /**
   * Carries the store key from the start of the trace to its finish.
   */
  private static final String LISTENER_HASHCODE = "LISTENER_HASHCODE";

  /**
   * Configuration parameter naming the metric's last path segment; without it the default below is
   * used.
   */
  private static final String AVERAGE_RESPONSE_TIME_METRIC_NAME = "average_response_time_metric_name";

  private static final String ASYNC_AVERAGE_RESPONSE_TIME_MS = "Async Average Response Time (ms)";

  /**
   * This and the next two are configuration parameters naming the callback fields read by
   * reflection; the constructor supplies defaults when they are absent.
   */
  private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";

  private static final String REQUEST_FIELD_NAME = "request_field_name";

  private static final String GRIZZLY_REQUEST_FIELD_NAME = "grizzly_request_field_name";

  /**
   * The name of the Flow Name Attribute Key
   */
  private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";

  /**
   * Appended after "Frontends|<component>" and a separator to form the average metric name.
   */
  private String averageResponseTimeMetricName;

  private String requestHandlerFieldName;

  private String httpRequestFieldName;

  private final IModuleFeedbackChannel moduleFeedback;

  public MuleHttpResponseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pi, Object sampleTracedObject) {
    super(agent, parameters, pi, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    // Each parameter that is null or empty falls back to its default value.
    averageResponseTimeMetricName = parameters.get(AVERAGE_RESPONSE_TIME_METRIC_NAME);
    if (averageResponseTimeMetricName == null || averageResponseTimeMetricName.isEmpty()) {
      averageResponseTimeMetricName = ASYNC_AVERAGE_RESPONSE_TIME_MS;
    }
    requestHandlerFieldName = parameters.get(REQUEST_HANDLER_FIELD_NAME);
    if (requestHandlerFieldName == null || requestHandlerFieldName.isEmpty()) {
      requestHandlerFieldName = "val$requestHandler";
    }
    String requestFieldName = parameters.get(REQUEST_FIELD_NAME);
    if (requestFieldName == null || requestFieldName.isEmpty()) {
      requestFieldName = "val$request";
    }
    httpRequestFieldName = parameters.get(GRIZZLY_REQUEST_FIELD_NAME);
    if (httpRequestFieldName == null || httpRequestFieldName.isEmpty()) {
      httpRequestFieldName = "val$httpRequest";
    }
    ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
  }

  @Override
  public void ITracer_startTrace(int bpTracerId, InvocationData invocationData) {
    // The invoked object is the callback whose fields hold the request handler and the HTTP
    // request.
    Object httpResponseReadyCallback = invocationData.getInvocationObject();
    Object response = invocationData.getInvocationParameterAsObject(0);
    // With no response the method returns before the key, callback or status are stored, and no
    // trace is started here.
    if (response == null) {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "response parameter is NULL, will not process anything");
      }
      return;
    }
    // Runs before the status is read so that the flow data and store key are already in the
    // invocation data.
    extractRequestHandlerData(invocationData, httpResponseReadyCallback);
    invocationData.setParameterCallback(this);
    int statusCode = MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
    String responseReason = MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
    // The status code is stored as a string together with the reason phrase, so the parameter
    // callback can copy both unchanged.
    invocationData.put(STATUS_CODE, String.valueOf(statusCode));
    invocationData.put(REASON_PHRASE, responseReason);
    // The base tracer is started only after all invocation data is set.
    super.ITracer_startTrace(bpTracerId, invocationData);
  }

  private void extractRequestHandlerData(InvocationData invocationData, Object httpResponseReadyCallback) {
    Object objHttpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback,
        requestHandlerFieldName);
    // A missing handler field returns early, leaving no flow data and no store key in the
    // invocation data.
    if (objHttpListener == null) {
      return;
    }
    MuleAppData flowAppData = MuleExtractData.getMuleAppData(objHttpListener);
    if (moduleFeedback.isDebugEnabled()) {
      moduleFeedback.debug(Mule4GatewayConstants.MODULE,
          "MuleHttpResponseTracer - " + flowAppData);
    }
    invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), flowAppData);
    Object objHttpRequest = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback,
        httpRequestFieldName);
    if (objHttpRequest == null) {
      return;
    }
    invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), objHttpRequest);
    // Built the same way as the request tracer's key, e.g. flow "orders" and hash "1a2b" give
    // "orders1a2b", so both tracers address the same stored entry.
    String objHashCode = MuleExtractData.getFlowName(flowAppData) + MuleExtractData.getHexHashCode(objHttpRequest);
    invocationData.put(LISTENER_HASHCODE, objHashCode);
    // Correlation and parameter preparation only read the entry, so it stays in the store for the
    // finish step to remove.
    verifyAndSetCorrelation(objHashCode);
    Map<String, String> paramMap = prepareResponseParameters(objHashCode);
    invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), paramMap);
  }


  /**
   * Captures calculated metric data. Calculated data is aggregated in the Agent and sent to the Introscope Enterprise
   * Manager on the Agent's metric harvest thread task.
   *
   * @param frontendId     used to uniquely identify a TracerFrontend among all other TracerFrontends of each
   *                       activationId.
   * @param invocationData contains the context information for the current implementation method invocation.
   */
  @Override
  public void ITracer_finishTrace(int frontendId, InvocationData invocationData) {
    // Reads the key saved at start and removes the entry, so each request's data is used once.
    String objHashCode = (String) invocationData.get(LISTENER_HASHCODE);
    MuleRequestData mrd = (MuleRequestData) CrossTracerDataStore.remove(objHashCode);
    if (mrd != null) {
      long startTimeStamp = mrd.getStartTime();
      // Elapsed time is the finish wall-clock time minus the request's start time, e.g. 1250 minus
      // 1000 gives 250.
      long metric = invocationData.getWallClockFinishTime() - startTimeStamp;
      // The component name for this frontend forms the middle segment of the metric path.
      String component = invocationData.getComponentNameAt(frontendId);
      getAgent().IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
          averageResponseTime(component)).ILongAggregatingDataAccumulator_recordDataPoint(metric);
    }
    super.ITracer_finishTrace(frontendId, invocationData);
  }


  /**
   * Helper method to generate a metric name.
   *
   * @param component the component name
   * @return the metric name
   */
  private String averageResponseTime(String component) {
    // For component "HTTP" the result is "Frontends|HTTP", the separator, then the configured
    // name, e.g. "Async Average Response Time (ms)".
    return "Frontends|" + component + Mule4Gateway.METRIC_SEPARATOR.getValue() + averageResponseTimeMetricName;
  }

  private Map<String, String> prepareResponseParameters(String objHashCode) {
    Map<String, String> paramMap = new HashMap<>();
    // Uses get rather than remove, because the entry must still be present when the trace
    // finishes.
    MuleRequestData mr = (MuleRequestData) CrossTracerDataStore.get(objHashCode);
    if (mr != null) {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "MuleHttpResponseTracer - Request Data : " + mr);
      }
      // Only the request path is copied; the map stays empty when no entry exists for the key.
      paramMap.put(MuleRequestParamNames.REQUEST_PATH.getValue(), mr.getRequestPath());
    } else {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "MuleHttpResponseTracer - Key not found : " + objHashCode);
      }
    }
    return paramMap;
  }

  @Override
  public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map hashtable) {
    MuleAppData flowAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
    if (flowAppData != null && flowAppData.hasFlowName()) {
      hashtable.put(ATTRIBUTE_FLOW_NAME, flowAppData.getFlowName());
    }
    if (flowAppData != null && flowAppData.hasPolicyName()) {
      hashtable.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + MuleKeywords.ATTRIBUTE_POLICY_NAME.getName(),
          flowAppData.getPolicyName());
    }
    if (flowAppData != null && flowAppData.hasPluginName()) {
      hashtable.put(MuleKeywords.ATTRIBUTE_PLUGIN_NAME.getName(), flowAppData.getPluginName());
    }
    // Status and reason are copied on every call, taken from the values stored when the trace
    // started.
    hashtable.put(STATUS_CODE, invocationData.get(STATUS_CODE));
    hashtable.put(REASON_PHRASE, invocationData.get(REASON_PHRASE));
  }

  /**
   * Builds the outgoing correlation ID from the stored request data and adds the caller's trace parameters to the
   * cross-process data.
   *
   * @param objHashCode key of the stored request data
   */
  private void verifyAndSetCorrelation(String objHashCode) {
    String corIdOutValue;
    MuleRequestData mr = (MuleRequestData) CrossTracerDataStore.get(objHashCode);
    // The value is assigned inside the condition, and the block runs only when stored request data
    // has a non-empty correlation ID.
    if (mr != null && (corIdOutValue = mr.getCorrelationId()) != null && !corIdOutValue.isEmpty()) {
      SharedCrossProcessData crossProcessDataCache = getComponentTracer().getCrossProcessDataCache();
      // The first comma-separated element of the stored value is compared with the cache's current
      // correlation ID.
      String oldCorrelationId = corIdOutValue.split(",")[0];

      // A match builds the ID from the full value; otherwise the two-argument constructor with
      // true is used, and both paths take the header-stripped outgoing form.
      if (crossProcessDataCache.getCorrelationID() != null && crossProcessDataCache.getCorrelationID()
          .equals(oldCorrelationId)) {
        CorrelationId corId = new CorrelationId(corIdOutValue);
        corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
      } else {
        CorrelationId corId = new CorrelationId(corIdOutValue, true);
        corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
      }

      // Passes the stored transaction trace ID and caller component ID on as outgoing
      // cross-process parameters.
      crossProcessDataCache.addParamOut("TxnTraceId", mr.getTxnTraceId());
      crossProcessDataCache.addParamOut("Caller Component ID", mr.getCallerComponentId());

      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "MuleHttpResponseTracer - CORRELATION_ID : " + corIdOutValue);
      }
    }
  }

}
