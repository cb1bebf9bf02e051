/*
 * Starts asynchronous outbound HTTP traces for Mule's Grizzly client. Correlation headers are
 * injected by writing straight into the request's internal header map through reflection, and the
 * HTTP method is read from the MuleAsyncDataResolver singleton. Shut-off follows the same
 * MULE_VERSION rule as the matching end tracer.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.Map;

public class MuleHttpAsyncBackendStartTracer extends AsyncHttpBackendStartTracer {

	public MuleHttpAsyncBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Reaches the request's "headers" field and that object's "values" map by reflection, then
	 * stores the lower-cased key with a one-element list, replacing any values already held under
	 * that name.
	 */
	protected void insertHttpRequestHeader(InvocationData data, String key, String value) {
		Object request = data.getInvocationParameterAsObject(0);
		if (request == null) {
			MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
			return;
		}
		try {
			Object headers = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "headers");
			if (headers == null) {
				getModuleFeedback().error(module, "Grizzly HTTP outbound correlation - headers null");
			} else {
				// An unchecked cast: if the field is missing or is not a Map, the exception is
				// logged by the catch block and no header is added.
				Map valueMap = (Map) ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "values");
				ArrayList<String> valueAsList = new ArrayList<String>(1);
				valueAsList.add(value);
				valueMap.put(key.toLowerCase(), valueAsList);
			}
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error injecting http header information: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}
	
	protected String getHttpMethod(InvocationData invocationData) {
		// Passes null for the agent argument and relies only on the invocation data.
		return MuleAsyncDataResolver.getInstance().getHttpMethod(null, invocationData);
	}
	
	@Override
	public boolean ITracerFactory_isShutoff() {
		String version = this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
		// Same rule as the end tracer: active only while the base is not shut off and the version
		// property is unset or equals MULE_VERSION_VALUE.
		if (!super.ITracerFactory_isShutoff() && (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version))) {
			return false;
		}
		return true;
	}
}
