/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry): a shared counter.
 */
package com.wily.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

public interface IGuaranteedCounter {
    /** Adds one and answers the new count. */
    int next();

    /** Takes one away and answers the new count. */
    int prev();

    class Counter implements IGuaranteedCounter {
        private final AtomicInteger count = new AtomicInteger();

        public int next() {
            return count.incrementAndGet();
        }

        public int prev() {
            return count.decrementAndGet();
        }
    }
}
