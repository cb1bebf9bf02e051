/*
 * Tracer on a Mule class-loader lookup policy method whose first argument is a package name. For
 * names under three fixed prefixes it makes sure the policy's lookup-strategy map holds an entry
 * for that package, adding the container-only strategy when none exists, and leaves existing
 * entries alone. Only ITracer_startTrace does work; the other trace callbacks are empty. The map,
 * obtained from MuleModuleDataFetcher for the traced policy object, is shared across threads, so
 * new entries are added while holding that policy object's lock.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class MuleClassLoaderLookupPolicyUpdateTracer extends ASingleInstanceTracerFactoryHC {

	private final IModuleFeedbackChannel moduleFeedback;

	public MuleClassLoaderLookupPolicyUpdateTracer(final IAgent iAgent, final AttributeListing parameters,
			final ProbeIdentification tracerInfo, final Object detectionObject) {
		super(iAgent, parameters, tracerInfo, detectionObject);
		this.moduleFeedback = iAgent.IAgent_getModuleFeedback();
		ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
	}

	public void doOnStartTrace(final int i, final IStackElement iStackElement,
			final ITransactionElement iTransactionElement) {
	}

	@Override
	public void doOnEndTrace(final int i, final IStackElement iStackElement,
			final ITransactionElement iTransactionElement) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Reentrancy is tracked per instance.
		return ReentrancyLevel.kInstance;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// This tracer never reports itself as shut off, so the agent keeps calling it.
		return false;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(final int i, final IStackElement iStackElement) {
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationDataObj) {
		// Argument 0 is cast to String; a non-String argument would throw a ClassCastException
		// here.
		String packageName = (String) invocationDataObj.getInvocationParameterAsObject(0);
		if (packageName == null || packageName.isEmpty()) {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"MuleClassLoaderLookupPolicyUpdateTracer - packageName is empty, will not process anything");
			}
			return;
		}
		
		// Packages outside the prefixes are not touched, so Mule's own lookup rules stay in force
		// for them.
		if(!isWilyPackage(packageName))
		{
			return;
		}

		long startTime = System.currentTimeMillis();
		MuleModuleDataFetcher muleModuleDataFetcher = MuleModuleDataFetcher.getInstance();
		Object muleClassLoaderLookupPolicyObject = invocationDataObj.getInvocationObject();
		Map<String, Object> lookupStrategies = muleModuleDataFetcher.getLookupStrategies(muleClassLoaderLookupPolicyObject);

		// Double-checked insert: an unlocked read skips locking in the common case, and the second
		// read under the lock stops two threads that both saw null from each adding a strategy.
		Object existingLookupStrategy = lookupStrategies.get(packageName);
		if (existingLookupStrategy == null) {
			synchronized (muleClassLoaderLookupPolicyObject) {
				existingLookupStrategy = lookupStrategies.get(packageName);
				if (existingLookupStrategy == null) {
					existingLookupStrategy = muleModuleDataFetcher.getContainerOnlyLookupStrategy(muleClassLoaderLookupPolicyObject);
					lookupStrategies.put(packageName, existingLookupStrategy);
				}
			}
		}

		// Elapsed milliseconds are logged only at trace level.
		long endTime = System.currentTimeMillis();
		if (moduleFeedback.isTraceEnabled())
			moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleClassLoaderLookupPolicyUpdateTracer - "
					+ "packageName: " + packageName + ", Time Taken: " + (endTime - startTime));
	}

	@Override
	public void ITracer_finishTrace(final int i, final InvocationData invocationDataObj) {
	}
	
	private boolean isWilyPackage(String packageName){
		
		// Plain prefix match: any name starting with these characters passes, for example
		// "com.carrier" as well as "com.ca.apm".
		if (packageName.startsWith("com.wily") || packageName.startsWith("com.ca")
				|| packageName.startsWith("com.jrockit")) {
			return true;			
		}
		
		return false;
		
	}
}
