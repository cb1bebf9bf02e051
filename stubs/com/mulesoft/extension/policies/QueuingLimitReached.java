/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * thrown by the rate-limiting policy when the queue of delayed requests is full.
 */
package com.mulesoft.extension.policies;

public class QueuingLimitReached extends RuntimeException {
    private final Long availableQuota;
    private final Long maximumAllowedRequests;
    private final Long remainingFrame;

    public QueuingLimitReached(String message, Long availableQuota, Long maximumAllowedRequests, Long remainingFrame) {
        super(message);
        this.availableQuota = availableQuota;
        this.maximumAllowedRequests = maximumAllowedRequests;
        this.remainingFrame = remainingFrame;
    }

    public Long getAvailableQuota() {
        return availableQuota;
    }

    public Long getMaximumAllowedRequests() {
        return maximumAllowedRequests;
    }

    public Long getRemainingFrame() {
        return remainingFrame;
    }
}
