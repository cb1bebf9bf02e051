/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * how a tracer treats re-entrant calls.
 */
package com.wily.introscope.agent.trace;

public enum ReentrancyLevel {
    kNone, kInstance
}
