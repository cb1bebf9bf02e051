/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the logger processor of a flow: logs the event and passes it on.
 */
package org.mule.runtime.core.internal.processor;

public class Logger {
    public Object process(Object event) {
        System.out.println("Logger: " + event);
        return event;
    }
}
