/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the module that a log line is written for.
 */
package com.wily.util.feedback;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
