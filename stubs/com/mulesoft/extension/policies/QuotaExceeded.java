/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * thrown by the rate-limiting policy when no quota left for the request.
 */
package com.mulesoft.extension.policies;

public class QuotaExceeded extends RuntimeException {
    private final Long availableQuota;
    private final Long maximumAllowedRequests;
    private final Long remainingFrame;

    public QuotaExceeded(String message, Long availableQuota, Long maximumAllowedRequests, Long remainingFrame) {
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
