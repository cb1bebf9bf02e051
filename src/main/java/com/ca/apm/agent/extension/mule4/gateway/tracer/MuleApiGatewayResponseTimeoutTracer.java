/*
 * Counts gateway errors per interval, with one counter per error type, named after the traced
 * component. The constructor fills the static MuleApiGatewayResponseTimeoutStore with suffixes
 * keyed by exception simple class name, taken from error_metric_mapping or from defaults, and it
 * reads a skip_errors list. At start the invoked object's MuleAppData is stored in the
 * InvocationData for MulePolicyNameFormatter. At finish the Throwable in the first invocation
 * parameter selects the suffix, and one incident is added.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiGatewayResponseTimeoutStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MuleApiGatewayResponseTimeoutTracer extends ASingleInstanceTracerFactoryHC {

    private static final String TIMEOUT_EXCEPTION = "TimeoutException";
    private static final String CONNECT_EXCEPTION = "ConnectException";
    private static final String RESPONSE_TIMEOUTS_PER_INTERVAL_DESC = "Response Timeouts Per Interval";
    private static final String CONNECT_ERROR_PER_INTERVAL_DESC = "Connect Errors Per Interval";
    private static final String UNDEFINED_ERRORS_PER_INTERVAL = "Undefined Errors Per Interval";
    private final static String ERROR_METRIC_MAPPING = "error_metric_mapping";
    private final static String SKIP_ERRORS = "skip_errors";
    private final static String COMMA = ",";
    /**
     * Simple class names of exceptions that produce no metric; empty when skip_errors is missing
     * or empty.
     */
    private final List<String> skipErrors;

    private final IModuleFeedbackChannel moduleFeedback;

    public MuleApiGatewayResponseTimeoutTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                               Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();

        // With no mapping, only the two defaults are stored; otherwise processMetricMapping stores
        // the given pairs and then adds whichever default is still absent.
        String errorMappingMetrics = parameters.get(ERROR_METRIC_MAPPING);
        if(errorMappingMetrics==null || errorMappingMetrics.isEmpty()){
            MuleApiGatewayResponseTimeoutStore.put(TIMEOUT_EXCEPTION, RESPONSE_TIMEOUTS_PER_INTERVAL_DESC);
            MuleApiGatewayResponseTimeoutStore.put(CONNECT_EXCEPTION, CONNECT_ERROR_PER_INTERVAL_DESC);
        }else{
            processMetricMapping(errorMappingMetrics);
        }

        String skipErrorMetrics = parameters.get(SKIP_ERRORS);
        if(skipErrorMetrics!=null && !skipErrorMetrics.isEmpty()){
            // Entries are split on commas without trimming, so 'A, B' yields ' B', which never
            // equals a simple class name.
            skipErrors = Arrays.asList(skipErrorMetrics.split(COMMA));
        }else{
            skipErrors = Collections.emptyList();
        }

        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    /**
     * Parses comma-separated 'Name=Suffix' pairs, ignoring any pair that does not split into
     * exactly two parts; e.g. 'TimeoutException=Slow Calls,Bad' maps TimeoutException to 'Slow
     * Calls', drops 'Bad', then gives ConnectException its default.
     */
    private void processMetricMapping(String errorMappingMetrics) {

        String[] metricNameMappings = errorMappingMetrics.split(COMMA);
        for(String metricNameMapping : metricNameMappings){
            String[] metricNames = metricNameMapping.split("=");
            if(metricNames.length == 2)
                MuleApiGatewayResponseTimeoutStore.put(metricNames[0], metricNames[1]);
        }

        // A default is added only when the key is absent, so a configured suffix for either
        // exception is kept.
        if(MuleApiGatewayResponseTimeoutStore.get(TIMEOUT_EXCEPTION)==null){
            MuleApiGatewayResponseTimeoutStore.put(TIMEOUT_EXCEPTION, RESPONSE_TIMEOUTS_PER_INTERVAL_DESC);
        }

        if(MuleApiGatewayResponseTimeoutStore.get(CONNECT_EXCEPTION)==null){
            MuleApiGatewayResponseTimeoutStore.put(CONNECT_EXCEPTION, CONNECT_ERROR_PER_INTERVAL_DESC);
        }
    }

    /**
     * The stack-element callbacks are empty; this class does its work in ITracer_startTrace and
     * ITracer_finishTrace.
     */
    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        MuleAppData muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());

        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleApiGatewayResponseTimeoutTracer - " + muleAppData);
        }
        // Stored under MULE_FLOW_APP_DATA so MulePolicyNameFormatter finds it without extracting
        // it again.
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
    }

    @Override
    public void doOnEndTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int i, IStackElement iStackElement) {

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // The first invocation parameter is read as the error; when it is null nothing is
        // recorded.
        Throwable cause = (Throwable) invocationData.getInvocationParameterAsObject(0);

        if(cause == null){
            return;
        }

        // Matching uses the simple class name, so same-named exceptions from different packages
        // share one mapping and one skip entry.
        String errorValue = cause.getClass().getSimpleName();

        if(skipErrors.contains(errorValue)){
            return;
        }

        String metricSuffix = MuleApiGatewayResponseTimeoutStore.get(errorValue);
        String componentName = formatParameterizedName(invocationData);

        // Errors with no suffix or an empty one are counted under 'Undefined Errors Per Interval',
        // e.g. an IOException on component C.
        if(metricSuffix == null  || metricSuffix.isEmpty()){
            metricSuffix = UNDEFINED_ERRORS_PER_INTERVAL;
        }

        String metricName = responseTimeoutsPerInterval(componentName, metricSuffix);
        getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Joins the component name and suffix with the gateway metric separator; e.g. component C with
     * a TimeoutException gives C, separator, 'Response Timeouts Per Interval'.
     */
    private String responseTimeoutsPerInterval(String componentName, String metricSuffix) {
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + metricSuffix;
    }
}
