/*
 * Holds shared constants for the Mule 4 agent extension: metric names, path separators,
 * hot-property keys with default clamp values, context key names and a feedback Module; the
 * private constructor blocks instantiation.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.wily.util.feedback.Module;

public class MuleConstants {

    
    //Metric Strings
    public static final String CONCURRENT_INVOCATIONS =  "Concurrent Invocations";
    public static final String RESPONSES_PER_INTERVAL =  "Responses Per Interval";
    public static final String AVERAGE_RESPONSE_TIME_MS =  "Average Response Time (ms)";
    
    public static final String METRIC_SEPARATOR =  ":";
    public static final String RESOURCE_SEPARATOR =  "|";
    
    /**
     * The regex-escaped form of RESOURCE_SEPARATOR, for use with String.split; an unescaped "|" is
     * regex alternation of two empty patterns and would split between every character.
     */
    public static final String METRIC_SPLITTER =  "\\|";
    public static final String FLOWNAME_CLAMP_HOTPROPERTY_KEY = "introscope.agent.flowName.clamp";
    public static final String PROCESSES_CLAMP_HOTPROPERTY_KEY = "introscope.agent.processes.clamp";
    /**
     * Both clamp defaults are 10, paired with the two property keys above.
     */
    public static final int FLOWNAME_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 10;
    public static final int PROCESSES_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 10;
    public static final String ERRORS_PER_INTERVAL = "Errors Per Interval";
    public static final String ACTUAL_PATH =  "Actual Path";
    public static final String DEFAULT_FLOW_NAME = "Default";
    public static final String DEFAULT_FLOWPROCESSOR_NAME = "Default";
    
    //Mule Related Properties
    public static final Module MODULE = new Module("Mule4");
    
    public static final String UNKNOWN = "Unknown";
    public static final String VALUE = "value";
    // Mule Internal Types
    public static final String FLOW_CONTEXT_OBJECT = "__CA_FlowContextObject";
    public static final String FLOW_NAME = "flowName";
    public static final String TXNID_FOR_MULE_FRONTEND = "txnIdForMuleFrontend";
    public static final String PROCESS_NAME = "processName";
    public static final String FLOW_NAME_PLACEHOLDER = "{flowName}";


    /**
     * Private so the class only serves its static members and cannot be instantiated from outside.
     */
    private MuleConstants() {

    }

}
