/*
 * Builds MuleAppData records by reading an artifact id from a Mule class loader through reflection
 * and splitting that id into named parts. The id comes either from the class loader of any given
 * object, or from the execution class loader that a context object returns, where getArtifactId is
 * looked up on the class two levels above the loader's class. The id is split on slashes, and each
 * token that matches a MuleKeywords name takes the token after it as the flow, policy or plugin
 * name. All members are static and no state is kept between calls.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

/**
 * This class is used to extract mule app data from Policy or flow
 *
 */
public class MuleExtractData {

    private static final String FORWARD_SLASH = "/";
    private static final String UNDEFINED_FLOW_NAME = "undefinedFlowName";
    private static final String GET_ARTIFACT_ID = "getArtifactId";
    private static final String GET_EXECUTION_CLASSLOADER = "getExecutionClassLoader";

    /**
     * Throws on every call, so no instance can be made, even through reflection.
     */
    private MuleExtractData() {
        throw new IllegalArgumentException("Object can not be created");
    }

    /**
     * A missing record or one with no flow name both give the placeholder name, so callers never
     * need to handle a null record here.
     */
    public static String getFlowName(MuleAppData muleAppData) {
        if (muleAppData == null || !muleAppData.hasFlowName()) {
            return UNDEFINED_FLOW_NAME;
        }

        return muleAppData.getFlowName();
    }


    /**
     * Throws NullPointerException for a null object; for example, a hash code of 255 gives "ff" in
     * lowercase hex.
     */
    public static String getHexHashCode(Object object) {
        return Integer.toHexString(object.hashCode());
    }

    public static MuleAppData getMuleAppData(Object muleObject) {
        // A class loaded by the bootstrap loader has a null class loader, which leads to a null
        // artifact id and then to an empty MuleAppData.
        ClassLoader classLoader = muleObject.getClass().getClassLoader();
        return getMuleAppData(getArtifactIdFromMuleArtifactClassLoader(classLoader));
    }

    private static String getArtifactIdFromMuleArtifactClassLoader(Object muleArtifactClassLoader) {
        if (muleArtifactClassLoader == null) {
            return null;
        }

        // getArtifactId is looked up on the loader's own runtime class, and its result is cast to
        // String.
        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(muleArtifactClassLoader
                , GET_ARTIFACT_ID);
    }

    /**
     * For policy this will get called with key as section of resource String i.e. a policy name
     * For Flow this will start with string which is prefixed by mule_flow_app_data
     *
     * Source: org.mule.runtime.module.deployment.impl.internal.policy.PolicyClassLoader.getArtifactId()
     * org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader.getArtifactId()
     *
     *              Policy                                      flow
     *  classloader: Policy -> PolicyClassLoader              MuleApplicationClassLoader
     * Resource :   sla-based-policy.zip:4342315c5100588dc2c  mule.paas.sample-service.env1:mule_flow_app_data
     *  String token \                                        \
     * Policy/policyname -> policy/sla-based-policy          app/sample-service
     *         \                                                  \
     *             flow/place-order                                 env1
     */
    public static MuleAppData getMuleAppData(String artifactId) {
        MuleAppData muleAppData = new MuleAppData();
        // Returns an empty record rather than null, so callers can still ask it, for example,
        // hasFlowName.
        if (artifactId == null || artifactId.isEmpty()) {
            return muleAppData;
        }

        // With K as the app keyword, "K/orders/x" splits into [K, orders, x]: index 0 matches and
        // sets the flow name to orders, index 1 is skipped, and x at index 2 matches nothing.
        final String[] tokens = artifactId.split(FORWARD_SLASH);
        for (int idx = 0, tokenLength = tokens.length; idx < tokenLength; idx++) {
            if (verifyAndSetToken(muleAppData, tokens, tokenLength, idx)) {
                // Skips the name token just used, so a name that happens to equal a keyword is not
                // read as a keyword; a later keyword of the same kind overwrites the earlier name.
                idx++;
            }
        }
        return muleAppData;
    }

    private static boolean verifyAndSetToken(MuleAppData muleAppData, String[] tokens, int tokenLength, int idx) {
        String token = tokens[idx];
        // The bound check means a keyword in the last position sets nothing and returns false.
        if (MuleKeywords.MULE_APP.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setFlowName(tokens[idx + 1]);
            return true;
        } else if (MuleKeywords.MULE_POLICY.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setPolicyName(tokens[idx + 1]);
            return true;
        } else if (MuleKeywords.MULE_PLUGIN.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setPluginName(tokens[idx + 1]);
            return true;
        }
        return false;
    }

    //MessageProcessContext

    public static MuleAppData getMuleFlowDataFromContext(Object messageProcessContext) {
        //MuleApplicationClassLoader
        Object executionClassLoader =
                MuleGatewayReflectionUtil.getObjectFromMethod(messageProcessContext, GET_EXECUTION_CLASSLOADER);
        // Returns null here, while getMuleAppData returns an empty record for a missing id, so
        // callers of this method must handle both cases.
        if (executionClassLoader == null) {
            return null;
        }
        String artifactId = getArtifactIdFromMuleApplicationClassLoader(executionClassLoader);
        return getMuleAppData(artifactId);
    }

    private static String getArtifactIdFromMuleApplicationClassLoader(Object muleApplicationClassLoader) {
        if (muleApplicationClassLoader == null) {
            return null;
        }

        // getArtifactId is resolved on the grandparent class of the loader's class and then
        // invoked on the loader itself; a shallower class hierarchy gives null.
        Class muleDeployableArtifactClassLoader = muleApplicationClassLoader.getClass().getSuperclass();
        if (muleDeployableArtifactClassLoader == null) {
            return null;
        }

        Class muleArtifactClassLoader = muleDeployableArtifactClassLoader.getSuperclass();
        if (muleArtifactClassLoader == null) {
            return null;
        }

        return (String)MuleGatewayReflectionUtil.getObjectFromMethod(muleArtifactClassLoader
                , muleApplicationClassLoader, GET_ARTIFACT_ID);
    }


}
