/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * called by the agent when a traced method starts and when it finishes.
 */
package com.wily.introscope.agent.trace;

public interface ITracer {
    void ITracer_startTrace(int tracerIndex, InvocationData invocationData);

    void ITracer_finishTrace(int tracerIndex, InvocationData invocationData);
}
