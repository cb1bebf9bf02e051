/*
 * Closes the per-flow statistics opened by FlowStartTracer. On entry to the traced method it reads
 * the ContextObject that FlowStartTracer injected into the message-processing template. Using that
 * object's path as the key, it lowers the concurrent-invocation count, adds one response for the
 * interval and feeds the response time. It creates no trace of its own: finishTrace does nothing,
 * reentrancy tracking is kNone and the factory never reports itself shut off.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class FlowEndTracer extends ASingleInstanceTracerFactory
{
	private final IModuleFeedbackChannel fModuleFeedback;

	public FlowEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object object)
	{
		super(agent, parameters, probeIdentification, object);
		this.fModuleFeedback = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		Object messageProcessTemplate = invocationData.getInvocationObject();

		if (messageProcessTemplate == null)
		{
			if (this.fModuleFeedback.isDebugEnabled())
			{
				this.fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessTemplate found as null when trying to get startInformation");
			}
			return;
		}

		Object flowContextObjectObj = null;
		try
		{
			// Any reflection failure below is only logged. The variable then stays null, and the
			// null check after the catch blocks ends the method without changing any counter.
			flowContextObjectObj = MuleUtility.getVariableValueFromModuleFlowProcessingTemplate(messageProcessTemplate, MuleConstants.FLOW_CONTEXT_OBJECT);

			if (flowContextObjectObj == null)
			{
				return;
			}
		}
		catch (NoSuchFieldException e)
		{
			MuleUtility.logDebug("NoSuchFieldException when trying to retrieve flowContextObject to messageProcessTemplate");
		}
		catch (ReflectionLookupException e)
		{
			MuleUtility.logDebug("ReflectionLookupException when trying to retrieve flowContextObject to messageProcessTemplate");
		}
		catch (IllegalAccessException e)
		{
			MuleUtility.logDebug("IllegalAccessException when trying to retrieve flowContextObject to messageProcessTemplate");
		}
		catch (InvocationTargetException e)
		{
			MuleUtility.logDebug("InvocationTargetException when trying to retrieve flowContextObject to messageProcessTemplate");

		}
		ContextObject flowContextObject = (ContextObject) flowContextObjectObj;

		if (flowContextObject == null)
		{
			return;
		}

		DataAccumulatorFactory dataAccumulatorFactory = this.getAgent().IAgent_getDataAccumulatorFactory();
		String flowPath = flowContextObject.getPath();

		// All three updates run on method entry, not in finishTrace. The response time is computed
		// by MuleUtility from invocationData and the context object, which FlowStartTracer built
		// with the flow's start time.
		MuleUtility.decrementConcurrentInvocationCounter(flowPath, dataAccumulatorFactory);
		MuleUtility.incrementReponsesPerInterval(flowPath, dataAccumulatorFactory);
		MuleUtility.updateAverageResponseTime(invocationData, flowContextObject, dataAccumulatorFactory, flowPath);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Left empty because all bookkeeping for a flow end happens in ITracer_startTrace.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{

	}
}
