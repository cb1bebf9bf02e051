/*
 * Records the outcome of a rate-limit policy call on each traced invocation. When the call ends,
 * finishTrace reads the return value or thrown exception and stores quota figures, a status and
 * any error message in the InvocationData. The parameter callback registered at start copies the
 * non-empty values into a properties map. Quota figures come from the returned object on success,
 * or from the exception only when its simple class name is QuotaExceeded or QueuingLimitReached.
 * All values are stored as strings under fixed keys that both the writer and the reader use.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.mule.MulePolicyDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MulePolicyRateLimitTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    private static final String ERROR_MESSAGE = "Error Message";
    private static final String REQUEST_STATUS = "Request Status";
    private static final String AVAILABLE_QUOTA = "AvailableQuota";
    private static final String MAXIMUM_ALLOWED_REQUESTS = "MaximumAllowedRequests";
    private static final String REMAINING_FRAME = "RemainingFrame";

    /**
     * Matched against getSimpleName(), so a class with one of these simple names qualifies
     * whatever its package. Other exceptions still record a status and a message but no quota
     * values.
     */
    private final List<String> validErrorClasses = Arrays.asList("QuotaExceeded", "QueuingLimitReached");

    public MulePolicyRateLimitTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        //Register the agent's module feedback channel for error/info/debug messages
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(agent.IAgent_getModuleFeedback());
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        //Setting interface parameter callback to add the rate limit parameters
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Stays "NA" only when the call neither returned a non-null value nor threw. Otherwise the
        // return value's class name replaces it, and then the exception's class name if there is
        // one.
        String className = "NA";
        Object rateLimitResponse = invocationData.getInvocationReturnValueAsObject();
        if(rateLimitResponse != null) {
            /*
             * Always reset quota values if succeed has occurred in the current request
             */
            className = rateLimitResponse.getClass().getSimpleName();
            populateRateLimitValues(rateLimitResponse, invocationData);
        }
        Throwable error = invocationData.getInvocationThrownException();
        if(error != null) {
            className = error.getClass().getSimpleName();
            /*
             * When failure occurs during the rate limit policy processing we need to set the quota values only for
             * valid error classes QuotaExceeded and QueuingLimitReached. There may be other error cases could be
             * like quota is disabled due to some condition hence we need to check for valid classes before setting
             * the quota values
             */
            if(validErrorClasses.contains(className)) {
                populateRateLimitValues(error, invocationData);
            }
            // Stored for every thrown exception, whether or not it matched the valid error
            // classes.
            String errorMessage = ErrorFeature.fetchErrorMessage(error);
            invocationData.put(ERROR_MESSAGE, errorMessage);
        }
        // Example: a call that throws an exception whose simple name is QuotaExceeded ends with
        // Request Status "QuotaExceeded", the three quota values and an Error Message.
        invocationData.put(REQUEST_STATUS, className);
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    /**
     * Each figure is turned into a String with String.valueOf, so the callback can read every key
     * back with a String cast.
     */
    private void populateRateLimitValues(Object rateLimitResponse, InvocationData invocationData) {
        invocationData.put(AVAILABLE_QUOTA, String.valueOf(MulePolicyDataFetcher.getAvailableQuotaFromRateLimit(rateLimitResponse)));
        invocationData.put(MAXIMUM_ALLOWED_REQUESTS, String.valueOf(MulePolicyDataFetcher.getMaximumAllowedRequestsFromRateLimit(rateLimitResponse)));
        invocationData.put(REMAINING_FRAME, String.valueOf(MulePolicyDataFetcher.getRemainingFrameFromRateLimit(rateLimitResponse)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {
        // Reads back the strings stored by finishTrace. Keys never set, such as the quota keys
        // after a non-matching exception or Error Message on success, are skipped by the
        // null-or-empty check.
        String paramValue = (String)invocationData.get(AVAILABLE_QUOTA);
        if(isNotEmpty(paramValue)) {
            properties.put(AVAILABLE_QUOTA, paramValue);
        }
        paramValue = (String)invocationData.get(MAXIMUM_ALLOWED_REQUESTS);
        if(isNotEmpty(paramValue)) {
            properties.put(MAXIMUM_ALLOWED_REQUESTS, paramValue);
        }
        paramValue = (String)invocationData.get(REMAINING_FRAME);
        if(isNotEmpty(paramValue)) {
            properties.put(REMAINING_FRAME, paramValue);
        }
        paramValue = (String)invocationData.get(REQUEST_STATUS);
        if(isNotEmpty(paramValue)) {
            properties.put(REQUEST_STATUS, paramValue);
        }
        paramValue = (String)invocationData.get(ERROR_MESSAGE);
        if(isNotEmpty(paramValue)) {
            properties.put(ERROR_MESSAGE, paramValue);
        }
    }

    /**
     * Treats null and "" alike, so only real values reach the properties map.
     */
    private boolean isNotEmpty(String value) {
        if(value == null || value.isEmpty()) {
            return false;
        }
        return true;
    }
}
