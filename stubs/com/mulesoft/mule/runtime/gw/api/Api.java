/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * an API that the gateway tracks, with its tracking information.
 */
package com.mulesoft.mule.runtime.gw.api;

public class Api {
    private final TrackingInfo trackingInfo;

    public Api(Long id) {
        this.trackingInfo = new TrackingInfo(id);
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public static class TrackingInfo {
        private final Long id;

        public TrackingInfo(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
