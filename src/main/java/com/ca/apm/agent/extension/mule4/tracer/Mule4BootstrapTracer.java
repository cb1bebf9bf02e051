/*
 * Does its work only when the probed method starts: it logs a message, stores the Mule major
 * version from the runtime's pom.properties in the agent properties, and writes the socket clamp
 * level back. Every other tracer hook does nothing. The stored version is the shared state that
 * the Mule async correlation tracers read to decide whether they are shut off.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Mule4BootstrapTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Agent property key for the socket clamp level; startTrace reads it with a default of 0 and
	 * stores it again as a string.
	 */
	private static final String NIO_CLAMP_LEVEL_PROPERTY = "com.wily.introscope.agent.sockets.clamp.level";

	private static final Module module = new Module("MuleESB");
	private final IAgent fAgent;
	/**
	 * Classpath resource holding the Mule version, taken from the mavenPropertiesPath parameter.
	 */
	private String mavenPropertiesPath;

	public Mule4BootstrapTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification tracer,
			final Object detectionObject) {
		super(agent, parameters, tracer, detectionObject);
		fAgent = agent;
		mavenPropertiesPath = parameters.get("mavenPropertiesPath");

		// A missing or empty parameter falls back to the Mule EE boot module's pom.properties
		// path.
		if (mavenPropertiesPath == null || mavenPropertiesPath.isEmpty()) {
			mavenPropertiesPath = "META-INF/maven/com.mulesoft.mule.runtime.modules/mule-module-boot-ee/pom.properties";
		}

	}

	@Override
	public void doOnStartTrace(final int tracerIndex, final IStackElement frameStackElement,
			final ITransactionElement transactionStackElement) {
		// nothing to do
	}

	@Override
	public void doOnEndTrace(final int tracerIndex, final IStackElement frameStackElement,
			final ITransactionElement transactionStackElement) {
		// nothing to do
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * returns false always
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * This method does nothing.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(final int stackElementIndex,
			final IStackElement frameStackElement) {
		// nothing to do
	}

	/**
	 * Records the Mule major version and writes the NIO socket clamp level back to the agent properties.
	 * 
	 * @param tracerIndex
	 *            Stack element index for current invocation.
	 */
	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
		// This runs on every start trace, so the log line, the version lookup and the property
		// write repeat each time the probed method is invoked.
		getModuleFeedback().info(module,
				"Disabling NIO by clamping it to zero to optimize MuleESB monitoring performance");
		setMuleVersion();
		// An unset property is written back as "0"; an existing value, for example 5, is written
		// back unchanged as "5".
		final int level = fAgent.IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);
		getAgent().IAgent_getIndexedProperties().setProperty(NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(level));
	}

	/**
	 * Looks up the resource through the current thread's context class loader and stores only the
	 * part of the version before the first dot. The default MULE_VERSION_VALUE is stored when the
	 * resource is missing, when it has no version key, or when anything throws, including a null
	 * context class loader.
	 */
	private void setMuleVersion() {
		InputStream ims = null;
		try {
			final URL url = Thread.currentThread().getContextClassLoader().getResource(mavenPropertiesPath);
			final Properties prop = new Properties();
			if (url != null) {
				ims = url.openStream();
				prop.load(ims);
				final String version = prop.getProperty("version");
				getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION,
						version == null ? MuleUtility.MULE_VERSION_VALUE : version.split("\\.")[0]);
			} else
				getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION, MuleUtility.MULE_VERSION_VALUE);
		} catch (final Exception ex) {
			getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION, MuleUtility.MULE_VERSION_VALUE);
		} finally {
			// The stream is closed only if it was opened, and a failure on close is ignored.
			if (ims != null)
				try {
					ims.close();
				} catch (final IOException e) {
				}
		}
	}

	/**
	 * This method does nothing.
	 * 
	 * @param tracerIndex
	 *            Stack element index for current invocation.
	 */
	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData) {
		// nothing to do
	}
}
