package com.ca.apm.agent.extension.mule4.common.data;

import com.ca.apm.agent.extension.mule4.common.store.MulePolicyNameMappingStore;

public class MuleAppData {

    private static final String POLICY_TEMPLATE_PREFIX = "com.mulesoft.anypoint.policy.template";
    private static final int POLICY_TEMPLATE_PREFIX_LEN = POLICY_TEMPLATE_PREFIX.length();

    private String flowName;
    private String policyName;
    private String pluginName;

    public String getFlowName() {
        return flowName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setFlowName(String flowName) {
        if (isEmpty(flowName)) return;
        this.flowName = flowName;
    }

    public void setPolicyName(String policyName) {
        if (isEmpty(policyName)) return;

        // Policy name may start with the prefix "com.mulesoft.anypoint.policy.template"
        // E.g.:  "com.mulesoft.anypoint.policy.template:ldap-authentication-policy-template"
        if (policyName.startsWith(POLICY_TEMPLATE_PREFIX)) {
            // Take the part after the prefix, up to the next ':' if there is one
            int idx = policyName.indexOf(':', POLICY_TEMPLATE_PREFIX_LEN + 1);
            idx = (idx == -1) ? policyName.length() : idx;
            policyName = policyName.substring(POLICY_TEMPLATE_PREFIX_LEN + 1, idx);
        }

        if (MulePolicyNameMappingStore.isExists(policyName)) {
            // Assigning display value of the policyName
            this.policyName = MulePolicyNameMappingStore.get(policyName);
        } else {
            // No mapping known, keep the name as it is
            this.policyName = policyName;
        }
    }

    public void setPluginName(String pluginName) {
        if (isEmpty(pluginName)) return;
        this.pluginName = pluginName;
    }

    private boolean isEmpty(String param) {
        return param == null || param.isEmpty();
    }

    public boolean hasFlowName() {
        return !isEmpty(flowName);
    }

    public boolean hasPolicyName() {
        return !isEmpty(policyName);
    }

    public boolean hasPluginName() {
        return !isEmpty(pluginName);
    }

    @Override
    public String toString() {
        return "MuleAppData{" +
                "flowName='" + flowName + '\'' +
                ", policyName='" + policyName + '\'' +
                ", pluginName='" + pluginName + '\'' +
                '}';
    }
}
