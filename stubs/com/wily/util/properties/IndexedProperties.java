/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the agent profile. A property set while the agent runs is handed to the hot property registered for it.
 */
package com.wily.util.properties;

import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Properties;

public class IndexedProperties extends Properties {
    private transient ConfigurationManager configurationManager;

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public synchronized Object setProperty(String name, String value) {
        Object old = super.setProperty(name, value);
        if (configurationManager != null) {
            configurationManager.propertyChanged(name, value);
        }
        return old;
    }
}
