/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the template with which a message source hands one message to its flow.
 */
package org.mule.runtime.core.internal.execution;

public class ModuleFlowProcessingTemplate {
    private final CompletionHandler completionHandler = new CompletionHandler();

    static class CompletionHandler {
        private final EventContext context = new EventContext();
    }
}
