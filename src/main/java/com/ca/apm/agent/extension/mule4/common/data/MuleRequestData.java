package com.ca.apm.agent.extension.mule4.common.data;

public class MuleRequestData {
    private long startTime;
    private String requestPath;
    private String componentName;
    private String correlationId;
    private String objHashCode;
    private String flowName;
    private String txnTraceId;
    private String callerComponentId;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setObjHashCode(String objHashCode) {
        this.objHashCode = objHashCode;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getTxnTraceId() {
        return txnTraceId;
    }

    public void setTxnTraceId(String txnTraceId) {
        this.txnTraceId = txnTraceId;
    }

    public String getCallerComponentId() {
        return callerComponentId;
    }

    public void setCallerComponentId(String callerComponentId) {
        this.callerComponentId = callerComponentId;
    }

    @Override
    public String toString() {
        return "MuleRequestData{" +
                "startTime=" + startTime +
                ", componentName='" + componentName + '\'' +
                ", requestPath='" + requestPath + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", objHashCode='" + objHashCode + '\'' +
                ", flowName='" + flowName + '\'' +
                ", flowName='" + flowName + '\'' +
                ", txnTraceId='" + txnTraceId + '\'' +
                ", callerComponentId='" + callerComponentId + '\'' +
                '}';
    }
}
