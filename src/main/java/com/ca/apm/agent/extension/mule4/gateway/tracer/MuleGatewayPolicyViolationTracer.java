/*
 * Records outcome metrics for gateway policy calls on top of BlamePointTracer. At start it stores
 * the invoked object's MuleAppData in the InvocationData before the base tracer starts. At finish
 * it reads a status code from the second invocation parameter and counts a violation when the code
 * is 400 or more. It also counts one incident for the code's hundreds family before the base
 * tracer finishes. Both metric suffixes come from tracer parameters, with defaults.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class MuleGatewayPolicyViolationTracer extends BlamePointTracer {

    private static final String VIOLATIONS_METRIC_NAME = "violations_metric_name";
    private static final String VIOLATIONS_PER_INTERVAL_DESC = "Violations Per Interval";
    private static final String STATUS_METRIC_NAME = "status_family_metric_name";
    private static final String STATUS_COUNT_PER_INTERVAL_DESC = "xx Count Per Interval";

    /**
     * Integer divisor that turns a status code into its family digit, e.g. 503 / 100 = 5.
     */
    private static final int DIVIDE_100 = 100;

    /**
     * Sentinel for an unreadable status code; it still yields a family metric, since -100 / 100 =
     * -1.
     */
    private static final int INVALID_STATUS_CODE = -100;

    private final IModuleFeedbackChannel moduleFeedback;

    private String violationsPerIntervalMetricName;
    /**
     * Appended right after the family digit, so a configured value should begin where the digit
     * ends, as the default 'xx Count Per Interval' does.
     */
    private String statusCountPerIntervalMetricName;

    public MuleGatewayPolicyViolationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();

        violationsPerIntervalMetricName = parameters.get(VIOLATIONS_METRIC_NAME);
        if(violationsPerIntervalMetricName==null || violationsPerIntervalMetricName.isEmpty()){
            violationsPerIntervalMetricName = VIOLATIONS_PER_INTERVAL_DESC;
        }

        statusCountPerIntervalMetricName = parameters.get(STATUS_METRIC_NAME);
        if(statusCountPerIntervalMetricName==null || statusCountPerIntervalMetricName.isEmpty()){
            statusCountPerIntervalMetricName = STATUS_COUNT_PER_INTERVAL_DESC;
        }

        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        MuleAppData muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());

        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleGatewayPolicyViolationTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
        // The app data is put in place before delegating, so it is already present when the base
        // tracer's start logic runs.
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        String componentName = invocationData.getComponentNameAt(tracerIndex);

        String statusCodeAsString = getResponseStatusCode(invocationData);
        int statusCode = parseStatusCode(statusCodeAsString);
        int statusFamilyCode = statusCode / DIVIDE_100;

        // violations
        if(statusCode >= 400){
            String violationsMetricName = violationsPerInterval(componentName);
            getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(violationsMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
        }

        // status family count
        String statusFamilyCountMetricName = statusFamilyCountPerInterval(componentName, statusFamilyCode);
        getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(statusFamilyCountMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();

        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    private String getResponseStatusCode(InvocationData invocationData) {

        // The status code is read from the second parameter; with fewer parameters or a null
        // value, the sentinel is returned as text so parseStatusCode handles every case the same
        // way.
        if(invocationData.getInvocationParameterCount() <= 1)
            return String.valueOf(INVALID_STATUS_CODE);

        Object intercepterResponse = invocationData.getInvocationParameterAsObject(1);
        if(intercepterResponse==null)
            return String.valueOf(INVALID_STATUS_CODE);

        // Any object is turned into text, so an Integer 404 or a String '404' both parse.
        return String.valueOf(intercepterResponse);
    }

    private int parseStatusCode(String statusCodeAsString){

        int statusCode;
        try {
            // Text such as ' 404' or '404 OK' throws NumberFormatException and gives -100.
            statusCode = Integer.valueOf(statusCodeAsString);
        } catch (NumberFormatException e) {
            statusCode = INVALID_STATUS_CODE;
        }
        return statusCode;
    }

    private String violationsPerInterval(String componentName) {
        return  componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + violationsPerIntervalMetricName;
    }

    /**
     * Takes the family digit, not the full code; e.g. component C and code 404 give C, separator,
     * '4xx Count Per Interval'.
     */
    private String statusFamilyCountPerInterval(String componentName, int statusCode) {
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + statusCode + statusCountPerIntervalMetricName;
    }
}
