/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * an integer "hot" property of the agent profile; set(..) receives its value.
 */
package com.wily.util.properties.hot;

import com.wily.util.StringLocalizer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public class IntegerConfigurationProperty {
    private final String name;
    private final int defaultValue;
    private final IModuleFeedbackChannel feedback;
    private final Module module;

    public IntegerConfigurationProperty(String name, int defaultValue, String description, String unit,
            boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, StringLocalizer localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.feedback = feedback;
        this.module = module;
    }

    public String getName() {
        return name;
    }

    Integer parse(String value) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            feedback.warn(module, "Invalid value '" + value + "' for " + name + ", using " + defaultValue);
            return defaultValue;
        }
    }

    public void set(Object value) {
    }
}
