/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * one call of a traced method, shared by the tracers of that call.
 */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvocationData {
    private final Object invocationObject;
    private final Object[] parameters;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
    private final Map<String, Object> traceParameters = new LinkedHashMap<String, Object>();
    private Object returnValue;
    private Throwable thrownException;
    private long wallClockStartTime;
    private long wallClockFinishTime;
    private IInvocationDataParameterCallback parameterCallback;

    public InvocationData(Object invocationObject, Object... parameters) {
        this.invocationObject = invocationObject;
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return index < parameters.length ? parameters[index] : null;
    }

    public int getInvocationParameterCount() {
        return parameters.length;
    }

    public Object getInvocationReturnValueAsObject() {
        return returnValue;
    }

    public void setInvocationReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getInvocationThrownException() {
        return thrownException;
    }

    public void IParameterizedMethodTracer_setThrownException(Object exception) {
        this.thrownException = (Throwable) exception;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void storeWallClockStartTime() {
        wallClockStartTime = System.currentTimeMillis();
    }

    public long getWallClockStartTime() {
        return wallClockStartTime;
    }

    public void storeWallClockFinishTime() {
        wallClockFinishTime = System.currentTimeMillis();
    }

    /** The stamped finish time, or the current time while the call has not finished. */
    public long getWallClockFinishTime() {
        return wallClockFinishTime != 0 ? wallClockFinishTime : System.currentTimeMillis();
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        this.parameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return parameterCallback;
    }

    public String getComponentNameAt(int tracerIndex) {
        return componentNames.get(tracerIndex);
    }

    public void setComponentNameAt(int tracerIndex, String componentName) {
        componentNames.put(tracerIndex, componentName);
    }

    /** Trace parameters recorded by the agent's own tracer bases. */
    public Map<String, Object> getTraceParameters() {
        return traceParameters;
    }
}
