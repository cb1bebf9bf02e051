/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * hands each added property its value from the profile (else its default), and again whenever the
 * profile's value changes.
 */
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager {
    private final IndexedProperties profile;
    private final List<IntegerConfigurationProperty> hotProperties = new CopyOnWriteArrayList<IntegerConfigurationProperty>();

    public ConfigurationManager(IndexedProperties profile) {
        this.profile = profile;
        profile.setConfigurationManager(this);
    }

    public void add(IntegerConfigurationProperty property, boolean hot) {
        if (hot) {
            hotProperties.add(property);
        }
        property.set(property.parse(profile.getProperty(property.getName())));
    }

    public void propertyChanged(String name, String value) {
        for (IntegerConfigurationProperty property : hotProperties) {
            if (property.getName().equals(name)) {
                property.set(property.parse(value));
            }
        }
    }
}
