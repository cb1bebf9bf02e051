/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * the interceptor of an applied policy; it is loaded by the policy's class loader, which names the
 * application and the policy template.
 */
package com.mulesoft.extension.policies;

public class PolicyInterceptor {
    private final String policyId;

    public PolicyInterceptor(String policyId) {
        this.policyId = policyId;
    }

    @Override
    public String toString() {
        return "PolicyInterceptor{" + policyId + "}";
    }
}
