/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a method, field or parameter type that reflection could not find.
 */
package com.wily.introscope.agent.util;

public class ReflectionLookupException extends Exception {
    public ReflectionLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
