/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * starts the processing of one message: runs the flow with the application's class loader as the
 * thread's context class loader.
 */
package org.mule.runtime.core.internal.execution;

public class FlowProcessMediator {
    /**
     * The template is unused here, unlike in Mule's mediator.
     */
    public void process(ModuleFlowProcessingTemplate template, MessageProcessContext context, Runnable flow) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(context.getExecutionClassLoader());
        try {
            flow.run();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
