/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the agent skips a tracer whose factory is shut off.
 */
package com.wily.introscope.agent.trace;

public interface ITracerFactory {
    boolean ITracerFactory_isShutoff();

    ReentrancyLevel ITracerFactory_getReentrancyLevel();
}
