/*
 * Caches metadata for each API the agent sees, so that later code can look it up by the API's id.
 * When a traced call starts, its first argument is taken as the API object. Its id is resolved,
 * and the data is fetched and put into the shared static MuleApiDataStore only when that id is not
 * already stored. The constructor hands the agent's feedback channel to a shared holder. Every
 * other trace hook is empty, so this tracer records no timing or metrics of its own.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleApiDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class MuleApiTrackingTracer  extends ASingleInstanceTracerFactoryHC {

    private final IModuleFeedbackChannel moduleFeedback;

    public MuleApiTrackingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                 Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
        // Registers this tracer's feedback channel with the process-wide holder, so code outside
        // the tracer can log through the agent.
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void doOnStartTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The probe is expected to wrap a method whose argument at index 0 is the API object. A
        // null argument is logged only at debug level and otherwise skipped.
        Object api = invocationData.getInvocationParameterAsObject(0);
        if (api == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "API parameter is NULL");
            }
            return;
        }

        final Long apiId = MuleApiDataFetcher.getApiIdFromApi(api);
        // An API whose id cannot be resolved is not cached, because the store is keyed by that id.
        if (apiId == null) {
            return;
        }

        // The existence check keeps the fetch to the first traced call per id. Two threads
        // starting at once may both miss the check and fetch, and the store then receives the same
        // id twice.
        if (!MuleApiDataStore.isApiDataExists(apiId)) {
            final MuleApiData muleApiData = MuleApiDataFetcher.getMuleApiData(api);
            MuleApiDataStore.putApiData(muleApiData);
        }
    }

    @Override
    public void doOnEndTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int i, IStackElement iStackElement) {
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Reports no reentrancy level for this factory.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // The tracer never reports itself as shut off, so it stays active for the agent's whole
        // lifetime.
        return false;
    }

}
