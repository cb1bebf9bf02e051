package com.ca.apm.agent.extension.mule4.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MulePolicyNameMappingStore {
    private static final Map<String, String> POLICY_NAME_MAPPING = new ConcurrentHashMap<>();

    static {
        initDefaultValues();
    }

    private MulePolicyNameMappingStore() {
        throw new IllegalArgumentException("Object can not be created");
    }

    private static void put(String key, String value) {
        String valueObj = POLICY_NAME_MAPPING.get(key);
        if (valueObj == null) {
            POLICY_NAME_MAPPING.put(key, value);
        }
    }

    public static String get(String key) {
        return POLICY_NAME_MAPPING.get(key);
    }

    public static boolean isExists(String key) {
        return POLICY_NAME_MAPPING.containsKey(key);
    }

    // Built-in mapping of policy template names to display names
    private static void initDefaultValues() {
        put("client-id-enforcement-policy-template", "Client ID enforcement");
        put("rate-limiting-policy-template", "Rate limiting");
        put("spike-control-policy-template", "Spike Control");
        put("cors-policy-template", "Cross-Origin resource sharing");
        put("ldap-authentication-policy-template", "Basic Authentication - LDAP");
        put("http-basic-authentication-policy-template", "Basic authentication - Simple");
        put("ip-blacklist-policy-template", "IP blacklist");
        put("ip-whitelist-policy-template", "IP whitelist");
        put("jwt-validation-policy-template", "JWT Validation");
        put("jwt-validation", "JWT Validation");
    }
}
