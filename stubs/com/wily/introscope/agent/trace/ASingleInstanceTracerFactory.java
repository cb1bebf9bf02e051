/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * base of the tracers; one instance per directive.
 */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory implements ITracer, ITracerFactory {
    protected final IAgent agent;
    private final ProbeIdentification probe;
    private final ComponentTracer componentTracer = new ComponentTracer();

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        this.agent = agent;
        this.probe = probe;
    }

    public IAgent getAgent() {
        return agent;
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return agent.IAgent_getModuleFeedback();
    }

    public ComponentTracer getComponentTracer() {
        return componentTracer;
    }

    /** The directive's metric-name template through its name formatter. */
    public String formatParameterizedName(InvocationData invocationData) {
        return probe.formatName(invocationData);
    }

    /** Names this tracer's component of the invocation. */
    protected void nameComponent(int tracerIndex, InvocationData invocationData) {
        invocationData.setComponentNameAt(tracerIndex, formatParameterizedName(invocationData));
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }
}
