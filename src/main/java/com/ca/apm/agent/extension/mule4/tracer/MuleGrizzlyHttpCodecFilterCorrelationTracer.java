/*
 * Tracer on a Grizzly HTTP codec filter call that runs only for filter classes whose simple name
 * is on an allow-list. For each matching call it extracts the Mule app data and stores it in the
 * invocation data under MULE_FLOW_APP_DATA, where MuleHttpRequestNameFormatter looks first. It
 * then takes the HTTP response packet from argument 1, reaches the matching request's headers, and
 * reads the "CorID" header. When the first comma-separated part of that header differs from the
 * correlation ID held in the cross-process data cache, it constructs a CorrelationId from the full
 * header value. Any null along that chain ends the call quietly.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MuleGrizzlyHttpCodecFilterCorrelationTracer extends ASingleInstanceTracerFactoryHC {

	private final IModuleFeedbackChannel moduleFeedback;

	/**
	 * Filled only in the constructor and read on every startTrace call.
	 */
	private final Set<String> allowedClasses = new HashSet<>();

	public MuleGrizzlyHttpCodecFilterCorrelationTracer(final IAgent iAgent, final AttributeListing parameters,
			final ProbeIdentification tracerInfo, final Object detectionObject) {
		super(iAgent, parameters, tracerInfo, detectionObject);
		this.moduleFeedback = iAgent.IAgent_getModuleFeedback();
		
		String allowed_classes = parameters.get("allowed_classes");
		// With no "allowed_classes" parameter, or an empty one, only "AhcEventFilter" is accepted.
		if(allowed_classes == null || allowed_classes.isEmpty()) {
			allowedClasses.add("AhcEventFilter");
		} else {
			// Entries are split on commas with no trimming, so "A, B" holds " B", which never
			// equals a simple class name.
			allowedClasses.addAll(Arrays.asList(allowed_classes.split(",")));
		}
		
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
		return ReentrancyLevel.kInstance;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(final int i, final IStackElement iStackElement) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationDataObj) {
		final Object httpCodecFilterObj = invocationDataObj.getInvocationObject();
		String simpleClassName = httpCodecFilterObj.getClass().getSimpleName();
		// Matching is on the simple name only, so classes of the same name in different packages
		// are all accepted.
		if(!allowedClasses.contains(simpleClassName))
		{
			return;
		}
		
		MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpCodecFilterObj);
		// Stored before the response check below, so the name formatter sees app data even when no
		// correlation is processed.
		invocationDataObj.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

		if (moduleFeedback.isDebugEnabled()) {
			moduleFeedback.debug(Mule4GatewayConstants.MODULE,
					"MuleGrizzlyHttpCodecFilterCorrelationTracer - " + muleAppData);
		}

		// The response packet is expected as the second argument.
		final Object httpResponsePacketObj = invocationDataObj.getInvocationParameterAsObject(1);
		if (httpResponsePacketObj == null) {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"MuleGrizzlyHttpCodecFilterCorrelationTracer - httpResponsePacket parameter is NULL, "
								+ "will not process anything");
			}
			return;
		}

		verifyAndSetCorrelation(httpResponsePacketObj);

	}

	@SuppressWarnings("deprecation")
	private void verifyAndSetCorrelation(final Object httpResponsePacketObj) {
		
		if(httpResponsePacketObj == null)
		{
			return;
		}

		// The request is reached through the response packet; a null request or null headers means
		// there is nothing to correlate.
		final Object httpRequestPacketObj = MuleHttpOperationsDataFetcher.getHttpRequestFromHRC(httpResponsePacketObj);

		if(httpRequestPacketObj == null)
		{
			return;
		}
		
		final Object headersMimeHeader = MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequestPacketObj, "getHeaders");
		
		if(headersMimeHeader == null)
		{
			return;
		}

		final SharedCrossProcessData cpdc = getComponentTracer().getCrossProcessDataCache();

		final String receivedCorrelation = MuleHttpOperationsDataFetcher.getHeaderValueFromMH(headersMimeHeader,
				"CorID");

		// A missing or empty "CorID" header leaves the cross-process state as it is.
		if (receivedCorrelation == null || receivedCorrelation.isEmpty()) {
			return;
		}

		// Only the first comma-separated part is compared, e.g. "abc,def" is compared as "abc".
		String corId = receivedCorrelation.split(",")[0]; 
		
		// A CorrelationId is built only when the cache holds none or holds a different ID; the
		// full header value, not just its first part, is passed.
		if (cpdc.getCorrelationID() == null || !cpdc.getCorrelationID().equals(corId)) {
			new CorrelationId(receivedCorrelation);
		}
	}

	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData) {
	}

}
