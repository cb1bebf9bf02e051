/*
 * Counts outbound HTTP calls made from within a Mule flow. When start trace fires with a non-null
 * outbound request, it reads the frontend metric path from the async stack and derives a flow name
 * from it. It then builds two metric paths that share the same formatted backend segment, one
 * under the flow node and one under the frontend path, and increments a responses-per-interval
 * counter on each. Finish trace and the component hooks do nothing. The tracer is shut off only
 * when a Mule version property is set to a value other than the expected one.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.nameformatter.MuleHttpClientNameFormatter;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class MuleHttpCalledBackendUrlTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Formats the backend segment from the configurable template at each start trace.
	 */
	private final MuleHttpClientNameFormatter muleHttpClientNameFormatter;
	private final AsyncVirtualStack asyncStack;
	
	/**
	 * The three names below come from probe parameters and fall back to fixed defaults when the
	 * parameter is missing or empty.
	 */
	private String calledServiceName;
	private String calledBackendName;
	private String backendServiceName;
	
	public MuleHttpCalledBackendUrlTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		muleHttpClientNameFormatter = new MuleHttpClientNameFormatter(agent);
		asyncStack = AsyncVirtualStack.getInstance(agent);
		calledServiceName = parameters.get("called_service_name");
		if ((calledServiceName == null) || calledServiceName.isEmpty()) {
			calledServiceName = "Called Service";
		}
		
		calledBackendName = parameters.get("called_backend_name");
		if ((calledBackendName == null) || calledBackendName.isEmpty()) {
			calledBackendName = "Called Backends";
		}
		
		backendServiceName = parameters.get("backend_service_name");
		if ((backendServiceName == null) || backendServiceName.isEmpty()) {
			// The default template holds brace placeholders and is handed as is to the client name
			// formatter.
			backendServiceName = "WebService at {protocol}_//{host}_{port}/{path}";
		}
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		// 0th parameter is the outbound request object

		Object request = invocationData.getInvocationParameterAsObject(0);
		if (request == null) {
			MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
			return;
		}

		String frontEndMetricPath = MuleUtility.getMuleFrontendMetricPath(asyncStack, invocationData);

		// Without a frontend path neither metric can be built, so the call is not counted.
		if((frontEndMetricPath == null) || frontEndMetricPath.isEmpty()){
			return;
		}

		String flowName = MuleUtility.getFlowName(frontEndMetricPath);
		
		if((flowName == null) || flowName.isEmpty()){
			MuleUtility.logDebug("Flow Name is NULL hence Called Backend Metric will not be reported");
			return;
		}
		
		// Flows that MuleFlowNameClamp does not report as existing are counted under one shared
		// default flow name.
		if (!MuleFlowNameClamp.flowNameExists(flowName)) {
			flowName = MuleConstants.DEFAULT_FLOW_NAME;
		}
		
		// Example: flow "orders" gives "Mule|Flow|orders", so with backend segment B and default
		// names the paths become "Mule|Flow|orders|Called Service|B" and "<frontend path>|Called
		// Backends|B".
		String muleFlowMetricPath = getMuleFlowMetricPath(flowName);
		String backEndMetricPath = getBackendMetricPath(invocationData);
		String calledServiceMetricPath = getCalledServiceName(muleFlowMetricPath,backEndMetricPath);
		String calledBackendMetricPath = getCalledBackendName(frontEndMetricPath,backEndMetricPath);
		
	    DataAccumulatorFactory factory = this.getAgent().IAgent_getDataAccumulatorFactory();
	    MuleUtility.incrementReponsesPerInterval(calledServiceMetricPath, factory);
		MuleUtility.incrementReponsesPerInterval(calledBackendMetricPath, factory);
	}

	private String getBackendMetricPath(InvocationData invocationData) {
		return muleHttpClientNameFormatter.INameFormatter_format(backendServiceName, invocationData);
	}

	private String getCalledServiceName(String muleFlowMetricPath,String backEndMetricPath) {
		StringBuilder metricName = new StringBuilder(muleFlowMetricPath);
		metricName.append("|").append(calledServiceName).append("|").append(backEndMetricPath);
		return metricName.toString();
	}
	
	private String getCalledBackendName(String frontEndMetricPath,String backEndMetricPath) {
		StringBuilder metricName = new StringBuilder(frontEndMetricPath);
		metricName.append("|").append(calledBackendName).append("|").append(backEndMetricPath);
		return metricName.toString();
	}
	
	private String getMuleFlowMetricPath(String flowName) {
		StringBuilder metricNamePath =  new StringBuilder("Mule|Flow|").append(flowName);
		return metricNamePath.toString();
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	@Override
	public boolean ITracerFactory_isShutoff() {
		// A missing version property keeps the tracer active, as does the expected value, and any
		// other value shuts it off.
		String version = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
		if (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version)) {
			return false;
		}
		
		return true;
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {	
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {		
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}

}
