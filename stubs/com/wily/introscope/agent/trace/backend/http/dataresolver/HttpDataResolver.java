/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reads an outbound HTTP call for the agent's backend tracers and name formatters.
 */
package com.wily.introscope.agent.trace.backend.http.dataresolver;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.net.URI;

public interface HttpDataResolver {
    URI getUri(IAgent agent, InvocationData invocationData);

    String getHttpMethod(IAgent agent, InvocationData invocationData);

    int getHttpStatusCode(IAgent agent, InvocationData invocationData);

    String getHttpStatusMessage(IAgent agent, InvocationData invocationData);
}
