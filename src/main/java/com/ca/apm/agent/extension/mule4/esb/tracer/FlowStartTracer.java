/*
 * Marks the start of a Mule flow execution. From the two method arguments it reads the flow name
 * and builds the flow's metric path. It stores a ContextObject holding the start time and that
 * path inside the message-processing template, where FlowEndTracer later finds it. It then raises
 * the flow's concurrent-invocation count and starts the blame-point trace. After that, it links
 * the call to an async frontend transaction when one is cached. Constructing an instance also
 * initializes MuleFlowNameClamp, which both this class and ProcessNameFormatter call.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FlowStartTracer extends BlamePointTracer
{
	private final AsyncVirtualStack asyncStack;
	private final IModuleFeedbackChannel fModuleFeedback;

	public FlowStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object object)
	{
		super(agent, parameters, probeIdentification, object);
		this.fModuleFeedback = agent.IAgent_getModuleFeedback();
		this.asyncStack = AsyncVirtualStack.getInstance(agent);

		// init flow name clamper
		MuleFlowNameClamp.init(agent);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		// The start time must be stored first, because getWallClockStartTime below returns it for
		// the ContextObject.
		invocationData.storeWallClockStartTime();

		Object messageProcessTemplate = invocationData.getInvocationParameterAsObject(0);
		Object messageProcessContext = invocationData.getInvocationParameterAsObject(1);

		// Both arguments are required. If either is null, or no flow data can be extracted, the
		// method returns before touching counters or calling the base tracer, so no trace is
		// started.
		if (messageProcessContext == null)
		{
			if (this.fModuleFeedback.isDebugEnabled())
			{
				this.fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessContext found as null when trying to get startInformation");
			}
			return;
		}

		if (messageProcessTemplate == null)
		{
			if (this.fModuleFeedback.isDebugEnabled())
			{
				this.fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessTemplate found as null when trying to get startInformation");
			}
			return;
		}

		long startTime = invocationData.getWallClockStartTime();

		MuleAppData info = MuleExtractData.getMuleFlowDataFromContext(messageProcessContext);
		if (info == null)
		{
			return;
		}

		String flowName = info.getFlowName();
		invocationData.put(MuleConstants.FLOW_NAME, flowName);
		// For example, a flow named orders yields Mule|Flow|orders, which is then clamped. The
		// clamped string is the key used both for the concurrent counter here and for the
		// ContextObject path.
		String identity = "Mule|Flow|" + flowName;
		// apply flow name clamping to the flow path
		identity = MuleFlowNameClamp.buildFlowNameClampValidation(identity, invocationData);
		ContextObject flowContextObject = new ContextObject(startTime, identity);

		updateMessageProcessTemplate(messageProcessTemplate, flowContextObject);

		DataAccumulatorFactory dataAccumulatorFactory = this.getAgent().IAgent_getDataAccumulatorFactory();

		MuleUtility.incrementConcurrentInvocationCounter(identity, dataAccumulatorFactory);

		super.ITracer_startTrace(tracerIndex, invocationData);

		updateAsyncFrontendTransactionId(invocationData);
	}

	private void updateAsyncFrontendTransactionId(InvocationData invocationData)
	{

		// Does nothing without an async stack. When a frontend invocation is cached for this call,
		// the component is decorated with that invocation's current transaction id. If a
		// TxnTraceId is also present in the component tracer's cross-process data, it replaces the
		// cached transaction id. It is also added to the trace parameters through a callback, and
		// the updated info is put back in the transaction cache. The decoration happens before the
		// replacement, so it carries the earlier id.
		if (this.asyncStack == null)
		{
			return;
		}
		AsyncTransactionContext.AsyncComponentInvocation asyncFrontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

		if (asyncFrontendInfo != null)
		{
			this.asyncStack.decorateComponentWithParam(invocationData, MuleConstants.TXNID_FOR_MULE_FRONTEND, asyncFrontendInfo.transactionId, "Frontend component");
		}

		final String txnTraceId = getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId");

		if (asyncFrontendInfo != null && txnTraceId != null)
		{
			asyncFrontendInfo.transactionId = txnTraceId;
			invocationData.setParameterCallback(new IInvocationDataParameterCallback()
			{
				@Override
				public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters)
				{
					if (txnTraceId != null)
					{
						parameters.put("TxnTraceId", txnTraceId);
					}
				}
			});
			this.asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData, asyncFrontendInfo);
		}
	}

	private void updateMessageProcessTemplate(Object messageProcessTemplate, ContextObject contextObject)
	{
		try
		{
			MuleUtility.injectVariableIntoMessageProcessTemplate(messageProcessTemplate, contextObject, MuleConstants.FLOW_CONTEXT_OBJECT);
		}
		catch (NoSuchFieldException e)
		{
			MuleUtility.logDebug("NoSuchFieldException when trying to injectVariableIntoMessageProcessTemplate");
		}
		catch (ReflectionLookupException e)
		{
			MuleUtility.logDebug("ReflectionLookupException when trying to injectVariableIntoMessageProcessTemplate");
		}
		catch (IllegalAccessException e)
		{
			MuleUtility.logDebug("IllegalAccessException when trying to injectVariableIntoMessageProcessTemplate");
		}
		catch (InvocationTargetException e)
		{
			MuleUtility.logDebug("InvocationTargetException when trying to injectVariableIntoMessageProcessTemplate");
		}
	}
}
