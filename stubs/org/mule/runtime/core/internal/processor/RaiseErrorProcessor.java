/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * a processor that fails the event with an error, as a reactive Mule processor does.
 */
package org.mule.runtime.core.internal.processor;

import reactor.core.publisher.Mono;

public class RaiseErrorProcessor {
    private final String description;

    public RaiseErrorProcessor(String description) {
        this.description = description;
    }

    public Mono<Object> apply(Object event) {
        return Mono.error(new IllegalStateException(description));
    }
}
