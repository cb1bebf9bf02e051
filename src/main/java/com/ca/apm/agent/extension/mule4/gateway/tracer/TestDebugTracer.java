/*
 * Logs details of each traced invocation at info level through the agent's module feedback
 * channel, tagged with MODULE. At start it writes the target object's class, that class's declared
 * fields and each non-null argument with its type. At finish it writes the return value or "NULL".
 * The transaction hooks do nothing, so the output of the start and finish overrides is all the
 * tracer produces. The constructor keeps the channel for its own logging and also offers it to the
 * shared ModuleFeedbackHolder.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import static com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants.MODULE;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;

public class TestDebugTracer extends ASingleInstanceTracerFactoryHC {

    private IModuleFeedbackChannel moduleFeedback;

    public TestDebugTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        moduleFeedback.info(MODULE, "TestDebugTracer - ITracer_startTrace - " + invocationData.getInvocationObject().getClass().getName());
        // getDeclaredFields lists only fields declared by that exact class, private ones included,
        // and not inherited ones.
        Field[] declaredFields = invocationData.getInvocationObject().getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            moduleFeedback.info(MODULE, "TestDebugTracer - Declared Field - " + field.getName() + ", " + field.getDeclaringClass().getName());
        }
        int invocationParameterCount = invocationData.getInvocationParameterCount();
        // Indices are reported from 1, so the first argument is logged as "Parameter - 1". Null
        // arguments are skipped, which leaves gaps in the numbering.
        for(int idx = 0; idx < invocationParameterCount; ++idx) {
            Object paramObject = invocationData.getInvocationParameterAsObject(idx);
            if(paramObject != null) {
                moduleFeedback.info(MODULE, "TestDebugTracer - Parameter - " + (idx + 1) + " - " + paramObject.getClass().getName()
                        + ", " + paramObject);
            }
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        moduleFeedback.info(MODULE, "TestDebugTracer - ITracer_finishTrace - " + invocationData.getInvocationObject().getClass().getName());
        Object returnValueAsObject = invocationData.getInvocationReturnValueAsObject();
        if(returnValueAsObject != null) {
            moduleFeedback.info(MODULE, "TestDebugTracer - Return Value - " + returnValueAsObject.getClass().getName()
                    + ", " + returnValueAsObject);
        } else {
            moduleFeedback.info(MODULE, "TestDebugTracer - Return Value - NULL");
        }
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // kNone is returned, and the tracer is never shut off by ITracerFactory_isShutoff.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
