/*
 * Tags paging-producer calls with the name of the flow they run in, then starts the blame-point
 * trace. MuleUtility looks up the flow name from the async virtual stack. Unlike the other
 * tracers, this one sets no process name.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class PagingProducerTracer extends BlamePointTracer
{
	private final AsyncVirtualStack asyncStack;

	public PagingProducerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object object)
	{
		super(agent, parameters, probeIdentification, object);
		this.asyncStack = AsyncVirtualStack.getInstance(agent);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		// The flow name is stored before the base trace starts, so it is already in the invocation
		// data when the trace begins.
		updateFlowInformation(invocationData);
		super.ITracer_startTrace(tracerIndex, invocationData);
	}

	private void updateFlowInformation(InvocationData invocationData)
	{
		invocationData.put(MuleConstants.FLOW_NAME, MuleUtility.getMuleFlowName(this.asyncStack, invocationData));
	}
}
