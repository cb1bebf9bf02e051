/*
 * Builds a metric name from a template for a traced call. Flow and process names that the tracers
 * stored in the invocation data are substituted into the string, and the result is then passed
 * through the flow-name and flow-process clamping steps of MuleFlowNameClamp.
 */
package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class ProcessNameFormatter implements INameFormatter
{
	/**
	 * The agent argument is not kept, so the formatter holds no state.
	 */
	public ProcessNameFormatter(IAgent agent)
	{
	}

	@Override
	public String INameFormatter_format(String inString, InvocationData invocationData)
	{
		// Each substitution is skipped when its key is absent, and the template then keeps that
		// placeholder text until the clamping calls.
		Object flowName = invocationData.get(MuleConstants.FLOW_NAME);
		if (flowName != null)
		{
			inString = StringUtils.replace(inString, MuleConstants.FLOW_NAME_PLACEHOLDER, (String) flowName);
		}

		Object processName = invocationData.get(MuleConstants.PROCESS_NAME);
		if (processName != null)
		{
			inString = StringUtils.replace(inString, "{processName}", (String) processName);
		}

		// apply flow name and process name clamping
		inString = MuleFlowNameClamp.buildFlowNameClampValidation(inString, invocationData);
		inString = MuleFlowNameClamp.buildFlowProcessClampValidation(inString, invocationData);

		return inString;
	}
}
