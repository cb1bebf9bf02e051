/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * base of the tracers that keep their own stack elements.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract void doOnStartTrace(int tracerIndex, IStackElement frameStackElement,
            ITransactionElement transactionStackElement);

    public abstract void doOnEndTrace(int tracerIndex, IStackElement frameStackElement,
            ITransactionElement transactionStackElement);

    protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement frameStackElement);
}
