/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * correlates an async frontend with the call that continues it; here, like a blame point,
 * it names its component from the directive, so that its run shows in the trace.
 */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class AsyncFrontendCorrelationTracer extends BlamePointTracer {

    public AsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
}
