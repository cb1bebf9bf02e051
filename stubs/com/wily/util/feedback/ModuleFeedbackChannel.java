/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * prints "[LEVEL] [module] message" and keeps the lines. Debug lines are written when the profile's
 * log4j.logger.IntroscopeAgent starts with DEBUG or TRACE, trace lines when it starts with TRACE.
 */
package com.wily.util.feedback;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleFeedbackChannel implements IModuleFeedbackChannel {
    private static final String LOG_LEVEL = "log4j.logger.IntroscopeAgent";

    private final Properties profile;
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    public ModuleFeedbackChannel(Properties profile) {
        this.profile = profile;
    }

    public List<String> getLines() {
        return lines;
    }

    private String level() {
        return profile.getProperty(LOG_LEVEL, "INFO").trim().toUpperCase();
    }

    public boolean isDebugEnabled() {
        return level().startsWith("DEBUG") || isTraceEnabled();
    }

    public boolean isDebugEnabled(Module module) {
        return isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return level().startsWith("TRACE");
    }

    private void write(String level, Object module, String message) {
        String line = "[" + level + "] [" + module + "] " + message;
        lines.add(line);
        System.out.println(line);
    }

    public void error(Module module, String message) {
        write("ERROR", module, message);
    }

    public void warn(Module module, String message) {
        write("WARN", module, message);
    }

    public void info(Module module, String message) {
        write("INFO", module, message);
    }

    public void debug(Module module, String message) {
        if (isDebugEnabled()) {
            write("DEBUG", module, message);
        }
    }

    public void debug(Module module, String message, Throwable error) {
        debug(module, message + ": " + error);
    }

    public void debug(String message) {
        debug(null, message);
    }

    public void trace(Module module, String message) {
        if (isTraceEnabled()) {
            write("TRACE", module, message);
        }
    }
}
