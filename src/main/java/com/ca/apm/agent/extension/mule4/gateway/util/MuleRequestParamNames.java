/*
 * Maps each request parameter constant to the string name returned by getValue.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

public enum MuleRequestParamNames {
    REQUEST_URL("MULE_REQUEST_URL"),
    REQUEST_PATH("MULE_REQUEST_PATH"),
    REQUEST_PARAMETERS("REQUEST_PARAMETERS"),
    COR_ID("corid"),
    CLIENT_ID("client_id");

    private final String value;

    MuleRequestParamNames(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
