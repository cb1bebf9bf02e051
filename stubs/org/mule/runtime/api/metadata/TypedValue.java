/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * a value as Mule keeps it in an event.
 */
package org.mule.runtime.api.metadata;

public class TypedValue<T> {
    private final T value;

    public TypedValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
