package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * This class implements the clamping of Mule flows so that metrics for only upto a set number of flows is reported
 */
public class MuleFlowNameClamp {
    private static final ConcurrentMap<String, String> flowNames = new ConcurrentHashMap<String, String>();
    private static final ConcurrentMap<String, String> flowProcessNames = new ConcurrentHashMap<String, String>();
    private static IAgent fAgent;
    private static boolean initialized = false;
    private static int flowNameClampValue;
    private static int flowProcessNameClampValue;
    private static IGuaranteedCounter fFlowCounter;

    private MuleFlowNameClamp() {
    }

    private static void setFlowNameClampValue(int clampValue) {
        flowNameClampValue = clampValue;
        MuleUtility.logDebug("Mulesoft flow clamp value set at: "+clampValue);
    }

    private static void setProcessClampValue(int clampValue) {
    	flowProcessNameClampValue = clampValue;
    	MuleUtility.logDebug("Mulesoft process clamp value set at: "+clampValue);
    }    
    
    /**
     * Flow Name Clamping initialization. Use counter used to decide if
     * clamping limit reached.
     *
     * @param agent the agent providing counter and configuration
     */
    public static void init(IAgent agent) {
        fAgent = agent;
        // Only the first call takes the counter and registers the hot properties. Later calls
        // replace only the agent reference.
        if (!initialized) {
            fFlowCounter = agent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        }
    }

    /**
     * Generates clamping properties that can be configured to stop creating
     * metrics beyond the clamped value. Currently the default is 10. Use
     * introscope.agent.flowName.clamp and introscope.agent.processes.clamp
     * to set the clamp.
     */
    private static void initialize() {
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
        IntegerConfigurationProperty flowNameClampProperty
                = new IntegerConfigurationProperty(MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY, MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
                "Metric clamp for number of flows for Mulesoft", "", true, true,
                fAgent.IAgent_getModuleFeedback(), MuleConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
                    @Override
                    public void set(Object newFlowNameClampValue) {
                        // Called on registration and on every later change of the property. It
                        // overwrites the static limit that later checks read.
                        setFlowNameClampValue((Integer) newFlowNameClampValue);
                    }
                };
                
		IntegerConfigurationProperty flowProcessClampProperty = new IntegerConfigurationProperty(
				MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY, MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
				"Metric clamp for number of processes for Mulesoft", "", true, true,
				fAgent.IAgent_getModuleFeedback(), MuleConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(Object newProcessClampValue) {
				setProcessClampValue((Integer) newProcessClampValue);
			}
		};                
        configManager.add(flowNameClampProperty, true);
        configManager.add(flowProcessClampProperty, true);
    }

    /**
     * For an input metric path this method decides if this can be reported based
     * on the current flow clamping values. If not it replaces the flow name with
     * "Default" so that further additional flows are not created.
     *
     * @param flowMetric is the metric invocation path for the metric that needs to
     * be reported
     * @param data is the InvocationData for the corresponding metric
     * @return new metric path which actually can be reported by the agent
     */
    public static String buildFlowNameClampValidation(String flowMetric, InvocationData data) {
        // The flow name is the third path element, so the path must contain at least three
        // elements.
        String flowName = flowMetric.split(MuleConstants.METRIC_SPLITTER)[2];
        if (flowNames.containsKey(flowName)) {
            return flowMetric;
        }
        if (flowNameClampingRequired()) {
        	// Only the first rewrite stores the unclamped path, so a later rewrite for the same
        	// invocation keeps the original.
        	if(data.get(MuleConstants.ACTUAL_PATH)==null)
        		data.put(MuleConstants.ACTUAL_PATH, flowMetric);
            return replaceNthElement(flowMetric, 2, MuleConstants.DEFAULT_FLOW_NAME);
        } else {
            flowNames.putIfAbsent(flowName, "");
            return flowMetric;
        }
    }

    /**
     * Check if we have already reported a metric for this flow to the agent
     *
     * @param flowName name of the flow
     * @return true if the flow is already known
     */
    public static final boolean flowNameExists(String flowName) {
        return flowNames.containsKey(flowName);
    }
    
    public static String buildFlowProcessClampValidation(String flowMetric, InvocationData data) {
    	String[] pathElements = flowMetric.split(MuleConstants.METRIC_SPLITTER);
    	//metric path should consist atleast upto processes folder
    	if(pathElements.length < 5)
    		return flowMetric;
    	String processName = pathElements[4];
    	String flowName = pathElements[2];
    	// The key combines flow and process, so the same process name under two flows is counted
    	// once for each flow.
    	String flowProcessName = flowName+"|Processes|"+processName;
    	if (flowProcessNames.containsKey(flowProcessName)) {
            return flowMetric;
        }
        if (flowProcessNameClampingRequired(flowName)) {
        	if(data.get(MuleConstants.ACTUAL_PATH)==null)
        		data.put(MuleConstants.ACTUAL_PATH, flowMetric);
            return replaceNthElement(flowMetric, 4, MuleConstants.DEFAULT_FLOWPROCESSOR_NAME);
        } else {
            flowProcessNames.putIfAbsent(flowProcessName, "");
            return flowMetric;
        }    	
    }

    private static boolean flowProcessNameClampingRequired(String flowName) {
    	// A negative clamp value disables process clamping. Unlike flows, the limit applies per
    	// flow: recorded keys whose first element matches the flow name, ignoring case, are
    	// counted on every call for an unrecorded process. The warning is logged each time the
    	// limit is hit.
    	if(flowProcessNameClampValue>=0) {
    		int operationCount = 0;
    		for(Map.Entry<String, String> entry: flowProcessNames.entrySet()) {
    			if(entry.getKey().split(MuleConstants.METRIC_SPLITTER)[0].equalsIgnoreCase(flowName))
    				operationCount++;
    		}
    		if(operationCount >= flowProcessNameClampValue){
    			MuleUtility.logWarn("Processes clamp of  "+flowProcessNameClampValue+" reached, metrics for new queues will not be created."+ 
    					" All new queues will be reported under default node. If you wish to increase the clamp value, change the property -"
     				+ MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY);
    			return true;
    		}
    	}    		
		return false;
	}

	/**
     * Checks if we already reached the flow name clamp value. If we reached we
     * send a notification once. All further notifications are simply ignored to
     * avoid too many log messages.
     *
     * @return boolean indicating if the clamping limit has reached
     */
    private static boolean flowNameClampingRequired() {
    	// A negative clamp value disables flow clamping entirely and leaves the counter untouched.
    	if(flowNameClampValue>=0){
    		// The counter is advanced for every flow not yet recorded and is stepped back below
    		// only when the flow is clamped. Rejected flows therefore do not keep raising it, and
    		// the warning is logged once, when the count equals the clamp.
    		int operationCount = fFlowCounter.next();
    		if (operationCount >= flowNameClampValue) {
    			if (operationCount == flowNameClampValue) {
    				MuleUtility.logWarn("FlowName metric clamp of " + flowNameClampValue
    						+ " reached, metrics for new queues will not be created."
    						+ " All new queues will be reported under default node. If you wish to increase the clamp value, change the property -"
    						+ MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY);
    				// The flow that brings the count to the clamp value is still admitted and
    				// recorded under its own name.
    				return false;
    			} else {
    				fFlowCounter.prev();
    				return true;
    			}
    		}
    	}
        return false;
    }

    /**
     * Replaces the element at the given position of a '|' separated metric path.
     */
    private static String replaceNthElement(String metric, int pos, String defaultValue) {
        // String.split drops trailing empty elements, so a trailing separator in the input is not
        // kept. A position past the last element leaves the elements as they are, for example
        // replacing position 4 in a three-element path.
        String[] components = metric.split(MuleConstants.METRIC_SPLITTER);
        StringBuilder response = new StringBuilder();
        if (components.length - 1 >= pos) {
            components[pos] = defaultValue;
        }
        for (int i = 0; i < components.length - 1; i++) {
            response.append(components[i]);
            response.append(MuleConstants.RESOURCE_SEPARATOR);
        }
        response.append(components[components.length - 1]);
        return response.toString();
    }
}
