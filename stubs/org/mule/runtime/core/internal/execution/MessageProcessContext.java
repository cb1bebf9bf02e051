/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * where a message is processed: the class loader of the application that owns the flow.
 */
package org.mule.runtime.core.internal.execution;

public class MessageProcessContext {
    private final ClassLoader executionClassLoader;

    public MessageProcessContext(ClassLoader executionClassLoader) {
        this.executionClassLoader = executionClassLoader;
    }

    public ClassLoader getExecutionClassLoader() {
        return executionClassLoader;
    }
}
