/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * asked by the agent for the transaction-trace parameters of an invocation.
 */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
    void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters);
}
