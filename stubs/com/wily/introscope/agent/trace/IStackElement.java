/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry): a frame of the agent's stack.
 */
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
