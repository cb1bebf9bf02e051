/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a blame point that reports the invocation's thrown exception as an error of its component.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class MethodThrewErrorReportingTracer extends BlamePointTracer {

    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        Throwable error = invocationData.getInvocationThrownException();
        String component = invocationData.getComponentNameAt(tracerIndex);
        if (error == null || component == null) {
            return;
        }
        getAgent().IAgent_getDataAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(component + ":Errors Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        invocationData.getTraceParameters().put("Error Message", ErrorFeature.fetchErrorMessage(error));
    }
}
