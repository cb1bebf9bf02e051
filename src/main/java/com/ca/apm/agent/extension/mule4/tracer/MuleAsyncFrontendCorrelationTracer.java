/*
 * Keeps the agent's async frontend correlation tracing active only while the base tracer is not
 * shut off and the stored Mule version is unset or equals MuleUtility.MULE_VERSION_VALUE.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncFrontendCorrelationTracer;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class MuleAsyncFrontendCorrelationTracer extends AsyncFrontendCorrelationTracer {

	public MuleAsyncFrontendCorrelationTracer(final IAgent agent, final AttributeListing parameters,
			final ProbeIdentification tracer, final Object detectionObject) {
		super(agent, parameters, tracer, detectionObject);
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		final String version = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
		// Returns false only when both conditions hold. For example, with the base active and no
		// version stored yet, it returns false; any other stored version makes it true.
		return !(super.ITracerFactory_isShutoff() == false && (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version)));
	}
}
