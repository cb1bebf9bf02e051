/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * identifies the directive a tracer was created for: its metric-name template and name formatter.
 */
package com.wily.introscope.agent.trace;

public class ProbeIdentification {
    private final String metricNameTemplate;
    private final INameFormatter nameFormatter;

    public ProbeIdentification(String metricNameTemplate, INameFormatter nameFormatter) {
        this.metricNameTemplate = metricNameTemplate;
        this.nameFormatter = nameFormatter;
    }

    /** The component name: the template through the name formatter, if the directive names one. */
    public String formatName(InvocationData invocationData) {
        if (metricNameTemplate == null || nameFormatter == null) {
            return metricNameTemplate;
        }
        return nameFormatter.INameFormatter_format(metricNameTemplate, invocationData);
    }
}
