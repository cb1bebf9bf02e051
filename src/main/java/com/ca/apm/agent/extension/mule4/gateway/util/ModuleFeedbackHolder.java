/*
 * Holds one process-wide module feedback channel for the extension. Tracers offer their agent's
 * channel once at construction. If none was offered before use, getModuleFeedback fetches one from
 * AgentShim.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class ModuleFeedbackHolder {

    private static final ModuleFeedbackHolder INSTANCE = new ModuleFeedbackHolder();
    private IModuleFeedbackChannel moduleFeedback;

    private ModuleFeedbackHolder() {
    }

    public static ModuleFeedbackHolder getInstance() {
        return INSTANCE;
    }

    public void ensureModuleFeedbackObject(IModuleFeedbackChannel fModuleFeedback) {
        // Only the first non-null channel is kept, and later calls do not replace it.
        if(moduleFeedback == null) {
            moduleFeedback = fModuleFeedback;
        }
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        if(moduleFeedback == null) {
            try {
                moduleFeedback = AgentShim.getAgent().IAgent_getModuleFeedback();
            } catch (AgentNotAvailableException ex) {
                System.err.println(ex.getMessage());
            }
        }
        return moduleFeedback;
    }
}
