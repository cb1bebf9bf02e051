/*
 * Fixed keywords, each constant holding the text returned by getName: artifact kinds, a flow-data
 * key, an attribute-key prefix, two attribute labels and grizzly.HttpRequest.
 */
package com.ca.apm.agent.extension.mule4.mule;

/**
 * This enum contains predefined keywords
 *
 */
public enum MuleKeywords {

    MULE_APP("app"),
    MULE_POLICY("policy"),
    MULE_PLUGIN("plugin"),
    MULE_FLOW_APP_DATA("mule_flow_app_data"),
    ATTR_KEY_PREFIX("ATTR_"),
    ATTRIBUTE_POLICY_NAME("Policy Name"),
    ATTRIBUTE_PLUGIN_NAME("Plugin Name"),
    GRIZZLY_HTTP_REQUEST("grizzly.HttpRequest");

    private final String name;

    MuleKeywords(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
