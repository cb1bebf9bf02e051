/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * executes an operation of an extension or application component by calling its method.
 */
package org.mule.runtime.module.extension.internal.runtime.execution;

import java.lang.reflect.Method;

public class ReflectiveMethodComponentExecutor {
    private final Method method;

    public ReflectiveMethodComponentExecutor(Method method) {
        this.method = method;
    }

    public Object execute(Object component, Object... arguments) throws Exception {
        return method.invoke(component, arguments);
    }
}
