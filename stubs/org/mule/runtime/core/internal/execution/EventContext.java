/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the variables of the event that a flow processes.
 */
package org.mule.runtime.core.internal.execution;

import org.mule.runtime.api.metadata.TypedValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventContext {
    private final Map<String, TypedValue<Object>> variables = new ConcurrentHashMap<String, TypedValue<Object>>();

    public EventContext addVariable(String name, Object value) {
        variables.put(name, new TypedValue<Object>(value));
        return this;
    }

    /** The variable as a typed value; its value is null when the variable is not set. */
    public TypedValue<Object> getVariable(String name) {
        TypedValue<Object> variable = variables.get(name);
        return variable != null ? variable : new TypedValue<Object>(null);
    }
}
