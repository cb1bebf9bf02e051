/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * answers the started agent.
 */
package com.wily.introscope.agent;

public class AgentShim {
    private static volatile IAgent agent;

    private AgentShim() {
    }

    public static void setAgent(IAgent startedAgent) {
        agent = startedAgent;
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        if (agent == null) {
            throw new AgentNotAvailableException("The Introscope agent is not started");
        }
        return agent;
    }
}
