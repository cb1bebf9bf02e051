/*
 * Records which component an executor call runs and which flow it belongs to, then starts the
 * blame-point trace. Before the base trace starts, the process name (a class name) and the flow
 * name are put into the invocation data under the keys that ProcessNameFormatter reads. Calls that
 * MuleUtility marks to be skipped get no trace at all.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class ExecutorTracer extends BlamePointTracer
{
	private final AsyncVirtualStack asyncStack;

	public ExecutorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object object)
	{
		super(agent, parameters, probeIdentification, object);
		this.asyncStack = AsyncVirtualStack.getInstance(agent);

	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		// Returning here also skips super.ITracer_startTrace, so no blame point is recorded for
		// this call.
		if (MuleUtility.isToBeSkipped(invocationData))
		{
			return;
		}

		updateFlowInformation(invocationData);
		super.ITracer_startTrace(tracerIndex, invocationData);
	}

	private void updateFlowInformation(InvocationData invocationData)
	{
		String processName = getClassname(invocationData);
		invocationData.put(MuleConstants.PROCESS_NAME, processName);
		invocationData.put(MuleConstants.FLOW_NAME, MuleUtility.getMuleFlowName(this.asyncStack, invocationData));
	}

	/**
	 * For a ReflectiveMethodComponentExecutor the name comes from the Class held in the clazz
	 * field of the executor's method field. Otherwise the executor's own class is used. Either way
	 * only the text after the last dot is kept, so com.acme.OrderBean gives OrderBean. A null
	 * field or any reflection failure yields MuleConstants.UNKNOWN.
	 */
	private String getClassname(InvocationData invocationData)
	{
		Object executorObj = invocationData.getInvocationObject();

		try
		{
			if (executorObj.getClass().getName().contains("ReflectiveMethodComponentExecutor"))
			{
				Object methodObj = ReflectionUtils.getFieldValueFromClass(executorObj, executorObj.getClass(), "method", false);
				if (methodObj == null)
				{
					MuleUtility.logDebug("method is null for ReflectiveMethodComponentExecutor when trying to get processname");
					return MuleConstants.UNKNOWN;
				}
				else
				{
					Object clazz = ReflectionUtils.getFieldValueFromClass(methodObj, methodObj.getClass(), "clazz", false);
					if (clazz == null)
					{
						return MuleConstants.UNKNOWN;
					}
					else
					{
						String components[] = ((Class) clazz).getName().split("\\.");
						return components[components.length - 1];
					}
				}
			}
			else
			{
				String components[] = executorObj.getClass().getName().split("\\.");

				return components[components.length - 1];
			}
		}
		catch (NoSuchFieldException e)
		{
			MuleUtility.logDebug("NoSuchFieldException while fetching processName");
		}
		catch (ReflectionLookupException e)
		{
			MuleUtility.logDebug("ReflectionLookupException while fetching processName");
		}
		catch (IllegalAccessException e)
		{
			MuleUtility.logDebug("IllegalAccessException while fetching processName");
		}

		// This line is reached only after one of the reflection exceptions above has been logged.
		return MuleConstants.UNKNOWN;
	}
}
