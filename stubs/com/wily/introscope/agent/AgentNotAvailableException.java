/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * thrown while no agent is started.
 */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
    public AgentNotAvailableException(String message) {
        super(message);
    }
}
