/*
 * Builds the metric name for a Mule policy trace by filling the {flowName} and {policyName}
 * placeholders of the configured name from a MuleAppData. The data is read from the InvocationData
 * under the MULE_FLOW_APP_DATA key, where the gateway tracers store it at start. If it is not
 * there, it is extracted from the invoked object, and the result then passes through
 * MuleFlowNameClamp.
 */
package com.ca.apm.agent.extension.mule4.gateway.nameformatter;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class MulePolicyNameFormatter implements INameFormatter {

    private static final String FLOW_NAME = "{flowName}";
    private static final String POLICY_NAME = "{policyName}";

    private final IModuleFeedbackChannel moduleFeedback;

    public MulePolicyNameFormatter(IAgent agent) {
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public String INameFormatter_format(final String name, InvocationData invocationData) {

        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());

        if(muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        }

        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MulePolicyNameFormatter - MuleAppData - " + muleAppData);
        }
        // Without app data the name is returned as given, placeholders included, and the clamp
        // step is skipped.
        if(muleAppData == null) {
            return name;
        }

        String flowName = name;
        // Each placeholder is replaced only when hasFlowName or hasPolicyName is true; otherwise
        // the token stays in the name, e.g. '{flowName}|{policyName}' with only flow name 'orders'
        // becomes 'orders|{policyName}'.
        if(muleAppData.hasFlowName()) {
            flowName  =  StringUtils.replace(flowName , FLOW_NAME, muleAppData.getFlowName());
        }

        if(muleAppData.hasPolicyName()) {
            flowName  =  StringUtils.replace(flowName , POLICY_NAME, muleAppData.getPolicyName());
        }

        flowName = MuleFlowNameClamp.buildFlowNameClampValidation(flowName, invocationData);

        return flowName;
    }
}
