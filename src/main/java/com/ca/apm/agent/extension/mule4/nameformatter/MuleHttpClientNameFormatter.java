/*
 * Names HTTP client backend calls by URI, taking the URI from the shared MuleAsyncDataResolver
 * instance and giving every invocation the same fixed type label.
 */
package com.ca.apm.agent.extension.mule4.nameformatter;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;

public class MuleHttpClientNameFormatter extends BaseURINameFormatter
{
	private final static String TYPE = "Mule Grizzly HTTP Client";

	public MuleHttpClientNameFormatter(final IAgent agent)
	{
		super(agent);
	}

	/**
	 * Each call returns the same singleton resolver, so all formatters of this class share one
	 * resolver.
	 */
	protected HttpDataResolver getURIResolver()
	{
		return MuleAsyncDataResolver.getInstance();
	}

	@Override
	public String getType(final InvocationData invocationData)
	{
		return TYPE;
	}
}
