/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * turns a directive's metric-name template into the component name.
 */
package com.wily.introscope.agent.trace;

public interface INameFormatter {
    String INameFormatter_format(String template, InvocationData invocationData);
}
