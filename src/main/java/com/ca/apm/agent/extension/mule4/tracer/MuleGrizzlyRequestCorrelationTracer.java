/*
 * Mule 4 tracer for incoming Grizzly HTTP requests that stores the Mule app data on the invocation
 * and makes sure the request's "CorID" header holds an outgoing correlation id. ITracer_startTrace
 * reads the app data from the invocation object, takes the first invocation parameter as a filter
 * chain context, and passes its HTTP content to verifyAndSetCorrelation. That method walks
 * content, header and MIME headers through MuleHttpOperationsDataFetcher. It adds the header when
 * it is missing, or rewrites it when its first value differs from the cached cross-process id.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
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

public class MuleGrizzlyRequestCorrelationTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Taken from the agent in the constructor and used here only for debug logging.
	 */
	private final IModuleFeedbackChannel moduleFeedback;

	public MuleGrizzlyRequestCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		moduleFeedback = agent.IAgent_getModuleFeedback();
		// Hands the same channel to the shared holder so other gateway code can reach it.
		ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

		final MuleAppData muleAppData = MuleExtractData
				.getMuleAppData(invocationData.getInvocationObject());

		// Stored before the parameter check, so the app data is recorded even when no HTTP work
		// follows.
		invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

		if (moduleFeedback.isDebugEnabled())
			moduleFeedback.debug(Mule4GatewayConstants.MODULE,
					"MuleGrizzlyRequestCorrelationTracer - " + muleAppData);

		final Object filterChainContext = invocationData.getInvocationParameterAsObject(0);
		if (filterChainContext == null) {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(Mule4GatewayConstants.MODULE,
						"filterChainContext parameter is NULL, will not process anything");
			}
			return;
		}

		final Object httpContent = MuleHttpOperationsDataFetcher.getHttpContent(filterChainContext);
		verifyAndSetCorrelation(httpContent);
	}

	/**
	 * Each lookup step ends the method silently if it yields null, leaving the request headers
	 * untouched.
	 */
	private void verifyAndSetCorrelation(final Object httpContent) {

		if (httpContent == null) {
			return;
		}

		final Object httpHeader = MuleHttpOperationsDataFetcher.getHttpHeaderFromHRC(httpContent);
		if (httpHeader == null) {
			return;
		}

		final Object mimeHeaders = MuleHttpOperationsDataFetcher.getMimeHeadersFromHH(httpHeader);
		if (mimeHeaders == null) {
			return;
		}

		final String headerValue = MuleHttpOperationsDataFetcher.getHeaderValueFromMH(mimeHeaders, "CorID");

		// With no usable header, a fresh CorrelationId supplies the outgoing value, which is added
		// as a new header.
		if (headerValue == null || headerValue.isEmpty()) {
			final CorrelationId corId = new CorrelationId();
			final String corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
			MuleHttpOperationsDataFetcher.addHeaderToMH(mimeHeaders, "CorID",
					corIdOutValue);
			return;
		}

		// Only the text before the first comma is compared, so "abc,def" gives "abc".
		String correlationId = headerValue.split(",")[0];

		SharedCrossProcessData crossProcessDataCache = getComponentTracer().getCrossProcessDataCache();

		// A match with the id already cached for this transaction means the header is left as it
		// is.
		if (crossProcessDataCache.getCorrelationID() != null && crossProcessDataCache.getCorrelationID().equals(correlationId)) {
			return;
		}

		// The full header value, not just the first part, seeds the new id, and the existing
		// header is overwritten.
		final CorrelationId corId = new CorrelationId(headerValue);
		final String corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
		MuleHttpOperationsDataFetcher.updateHeaderToMH(mimeHeaders, "CorID",
				corIdOutValue);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Reentrancy is handled per instance.
		return ReentrancyLevel.kInstance;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// This tracer never reports itself as shut off.
		return false;
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {

	}
}
