/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the parameters that a directive gives its tracer.
 */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing {
    private final Map<String, String> attributes;

    public AttributeListing(Map<String, String> attributes) {
        this.attributes = new HashMap<String, String>(attributes);
    }

    public String get(String name) {
        return attributes.get(name);
    }
}
