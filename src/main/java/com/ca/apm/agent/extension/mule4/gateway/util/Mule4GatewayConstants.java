/*
 * Defines the Module tag that marks this extension's feedback messages.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.util.feedback.Module;

public class Mule4GatewayConstants {

    private Mule4GatewayConstants() {

    }

    public static final Module MODULE = new Module("Mule4Gateway");
}
