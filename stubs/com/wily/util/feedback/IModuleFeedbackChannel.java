/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the agent's log channel.
 */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
    boolean isDebugEnabled();

    boolean isDebugEnabled(Module module);

    boolean isTraceEnabled();

    void error(Module module, String message);

    void warn(Module module, String message);

    void info(Module module, String message);

    void debug(Module module, String message);

    void debug(Module module, String message, Throwable error);

    void debug(String message);

    void trace(Module module, String message);
}
