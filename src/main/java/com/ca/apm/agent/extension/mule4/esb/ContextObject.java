package com.ca.apm.agent.extension.mule4.esb;

public class ContextObject {
    private long startTime;
    private String path;

    public ContextObject(long startTime, String path) {
        this.startTime = startTime;
        this.path = path;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPath() {
        return path;
    }
}
