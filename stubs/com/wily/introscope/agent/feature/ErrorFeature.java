/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the message that the agent reports for an error.
 */
package com.wily.introscope.agent.feature;

public class ErrorFeature {
    private ErrorFeature() {
    }

    public static String fetchErrorMessage(Throwable error) {
        String message = error.getMessage();
        return message != null ? message : error.getClass().getName();
    }
}
