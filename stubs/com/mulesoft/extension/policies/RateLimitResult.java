/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * the rate-limiting policy's decision for an allowed request.
 */
package com.mulesoft.extension.policies;

public class RateLimitResult {
    private final Long availableQuota;
    private final Long maximumAllowedRequests;
    private final Long remainingFrame;

    public RateLimitResult(Long availableQuota, Long maximumAllowedRequests, Long remainingFrame) {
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
