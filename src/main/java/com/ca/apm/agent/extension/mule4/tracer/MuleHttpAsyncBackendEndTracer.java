/*
 * Ends asynchronous outbound HTTP traces for Mule and hands the status code and message lookups to
 * the shared MuleAsyncDataResolver singleton. ITracerFactory_isShutoff keeps the tracer active
 * only while the base tracer is not shut off and the agent's MULE_VERSION property is unset or
 * equals MuleUtility.MULE_VERSION_VALUE.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.util.properties.AttributeListing;

public class MuleHttpAsyncBackendEndTracer extends AsyncHttpBackendEndTracer {

	/**
	 * Fetched once when the instance is created; isNullDataResolver reports whether that lookup
	 * gave null.
	 */
	private final HttpDataResolver dataResolver = MuleAsyncDataResolver.getInstance();

	public MuleHttpAsyncBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	public boolean isNullDataResolver() {
		if (dataResolver == null) {
			return true;
		}
		return false;
	}

	@Override
	public int getHttpStatusCode(InvocationData invocationData) {
		return dataResolver.getHttpStatusCode(this.agent, invocationData);
	}
	
	@Override
	public String getHttpStatusMessage(InvocationData invocationData) {
		return dataResolver.getHttpStatusMessage(this.agent, invocationData);
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		String version = this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
		// If the property is unset, the tracer stays on unless the base shuts it off; any value
		// other than MULE_VERSION_VALUE shuts it off.
		if (!super.ITracerFactory_isShutoff() && (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version))) {
			return false;
		}
		return true;
	}
}
