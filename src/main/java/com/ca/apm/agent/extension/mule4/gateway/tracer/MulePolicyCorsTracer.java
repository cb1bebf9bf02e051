/*
 * Traces a CORS policy call as a blame point and records the request's origin and requested
 * method. It also records the allow-origin, allow-methods and max-age values from the returned
 * CORS response, and the error message when the call throws. ITracer_startTrace registers this
 * object as the parameter callback. ITracer_finishTrace stores the values under fixed keys in the
 * InvocationData, and IInvocationDataParameterCallback_addParameters copies any non-empty ones
 * into the parameter map. A per-interval violation counter named after the component is bumped
 * when the call throws, or when it returns without an allow-origin value.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.mule.MulePolicyDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class MulePolicyCorsTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    private static final String ACCESS_CONTROL_ALLOW_ORIGIN = "access-control-allow-origin";
    private static final String ACCESS_CONTROL_ALLOW_METHODS = "access-control-allow-methods";
    private static final String ACCESS_CONTROL_MAX_AGE = "access-control-max-age";
    private static final String ORIGIN = "origin";
    private static final String ACCESS_CONTROL_REQUEST_METHOD = "access-control-request-method";
    private static final String ERROR_MESSAGE = "Error Message";

    /**
     * Name of the probe parameter that can override the metric leaf name used for violations.
     */
    private static final String VIOLATIONS_METRIC_NAME = "violations_metric_name";
    private static final String VIOLATIONS_PER_INTERVAL_DESC = "Violations Per Interval";

    /**
     * Set once in the constructor and read when each violation metric name is built.
     */
    private String violationsPerIntervalMetricName;

    public MulePolicyCorsTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

        // A missing or empty parameter falls back to "Violations Per Interval".
        violationsPerIntervalMetricName = parameters.get(VIOLATIONS_METRIC_NAME);
        if(violationsPerIntervalMetricName==null || violationsPerIntervalMetricName.isEmpty()){
            violationsPerIntervalMetricName = VIOLATIONS_PER_INTERVAL_DESC;
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The callback is attached before the parent starts the trace, so the parent sees it from
        // the start.
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // The argument at index 1 is treated as a map of request headers, looked up with lowercase
        // names.
        Map<String, String> headers = (Map<String, String>) invocationData.getInvocationParameterAsObject(1);

        String componentName = invocationData.getComponentNameAt(tracerIndex);

        // Request Headers
        String origin = headers.get(ORIGIN);
        if (!isEmpty(origin)) {
            invocationData.put(ORIGIN, origin);
        }
        String requestMethod = headers.get(ACCESS_CONTROL_REQUEST_METHOD);
        if (!isEmpty(requestMethod)) {
            invocationData.put(ACCESS_CONTROL_REQUEST_METHOD, requestMethod);
        }

        // Response Headers
        Object corsResponse = invocationData.getInvocationReturnValueAsObject();
        String allowOrigin = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_ALLOW_ORIGIN);
        if (!isEmpty(allowOrigin)) {
            invocationData.put(ACCESS_CONTROL_ALLOW_ORIGIN, allowOrigin);
        }
        String allowMethods = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_ALLOW_METHODS);
        if (!isEmpty(allowMethods)) {
            invocationData.put(ACCESS_CONTROL_ALLOW_METHODS, allowMethods);
        }
        String maxAge = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_MAX_AGE);
        if (!isEmpty(maxAge)) {
            invocationData.put(ACCESS_CONTROL_MAX_AGE, maxAge);
        }

        // A thrown call counts as one violation whatever headers it had. A normal return counts as
        // one only when no allow-origin value came back, so each call adds at most one incident.
        Throwable cause = invocationData.getInvocationThrownException();
        if(cause!=null) {
            String errorMessage = ErrorFeature.fetchErrorMessage(cause);
            invocationData.put(ERROR_MESSAGE, errorMessage);

            String violationsMetricName = violationsPerInterval(componentName);
            getAgent().IAgent_getDataAccumulatorFactory().
                    safeGetLongIntervalCounterDataAccumulator(violationsMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
        }else{
            if(isEmpty(allowOrigin)){
                String violationsMetricName = violationsPerInterval(componentName);
                getAgent().IAgent_getDataAccumulatorFactory().
                        safeGetLongIntervalCounterDataAccumulator(violationsMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        }

        // Every value is stored before the parent finishes the trace, so it is already in place
        // for the parameter callback.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {

        String origin = (String) invocationData.get(ORIGIN);
        if (!isEmpty(origin)) {
            map.put(ORIGIN, origin);
        }
        String requestMethod = (String) invocationData.get(ACCESS_CONTROL_REQUEST_METHOD);
        if (!isEmpty(requestMethod)) {
            map.put(ACCESS_CONTROL_REQUEST_METHOD, requestMethod);
        }

        String allowOrigin = (String) invocationData.get(ACCESS_CONTROL_ALLOW_ORIGIN);
        if (!isEmpty(allowOrigin)) {
            map.put(ACCESS_CONTROL_ALLOW_ORIGIN, allowOrigin);
        }

        String allowMethods = (String) invocationData.get(ACCESS_CONTROL_ALLOW_METHODS);
        if (!isEmpty(allowMethods)) {
            map.put(ACCESS_CONTROL_ALLOW_METHODS, allowMethods);
        }

        String maxAge = (String) invocationData.get(ACCESS_CONTROL_MAX_AGE);
        if (!isEmpty(maxAge)) {
            map.put(ACCESS_CONTROL_MAX_AGE, maxAge);
        }

        String errorMessage = (String) invocationData.get(ERROR_MESSAGE);
        if (!isEmpty(errorMessage)) {
            map.put(ERROR_MESSAGE, errorMessage);
        }
    }

    /**
     * Joins the component name, the Mule4Gateway separator and the configured leaf. For a
     * component named "Cors" with no override, the result is "Cors", then the separator, then
     * "Violations Per Interval".
     */
    private String violationsPerInterval(String componentName) {
        return  componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + violationsPerIntervalMetricName;
    }

    /**
     * Treats null and "" alike, so an absent header and an empty one are both skipped and both
     * count as a missing allow-origin.
     */
    private boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
