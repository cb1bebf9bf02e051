package com.ca.apm.agent.extension.mule4.common.data;

public class MuleApiData {
    private Long apiId;

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }
}
