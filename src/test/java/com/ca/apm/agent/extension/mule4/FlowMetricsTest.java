package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.core.internal.execution.FlowProcessMediator;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shipped profile clamps flow names at 1. */
public class FlowMetricsTest {
    private static Agent agent;
    private static Map<String, ITracer> tracers;

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(FlowMetricsTest.class);
        tracers = Directives.createAll(agent);
    }

    private static Object metric(String name) {
        return agent.IAgent_getDataAccumulatorFactory().get(name);
    }

    @Test
    public void flowStartAndEndRecordResponsesConcurrencyAndResponseTime() throws Exception {
        MuleApp orders = new MuleApp(agent, tracers, "orders-api");
        long responses = Agents.count(agent, "Mule|Flow|orders-api:Responses Per Interval");
        DataAccumulatorFactory.Average responseTime = Agents.average(agent, "Mule|Flow|orders-api:Average Response Time (ms)");
        // The average may not exist yet, so its count baseline is then 0.
        long timed = responseTime == null ? 0 : responseTime.getCount();
        int[] concurrentDuringFlow = new int[1];
        orders.flow(Agents.unchecked(() -> {
            // Read while the flow runs: 1 here, and 0 again once the flow ends.
            concurrentDuringFlow[0] = ((DataAccumulatorFactory.FluctuatingCounter) metric(
                    "Mule|Flow|orders-api:Concurrent Invocations")).getValue();
            // Sleeping 20 ms guarantees a maximum response time of at least 20.
            Thread.sleep(20);
        }));
        // Metrics are compared as deltas from before these two flows, because JUnit may run the
        // other tests first on the same agent.
        orders.flow(() -> { });

        assertEquals(1, concurrentDuringFlow[0]);
        assertEquals(responses + 2, Agents.count(agent, "Mule|Flow|orders-api:Responses Per Interval"));
        assertEquals(0, ((DataAccumulatorFactory.FluctuatingCounter) metric("Mule|Flow|orders-api:Concurrent Invocations")).getValue());
        responseTime = Agents.average(agent, "Mule|Flow|orders-api:Average Response Time (ms)");
        assertEquals(timed + 2, responseTime.getCount());
        assertTrue(responseTime.getMax() >= 20);
    }

    @Test
    public void flowsPastTheClampAreReportedAsDefault() throws Exception {
        // Whatever the test order, orders-api holds the single flow-name slot, so billing-api
        // falls to Default; the exact counts of 1 hold only while no other test adds a second flow
        // name.
        new MuleApp(agent, tracers, "orders-api").flow(() -> { });
        InvocationData billing = new MuleApp(agent, tracers, "billing-api").flow(() -> { });

        assertEquals("Mule|Flow|billing-api", billing.get("Actual Path"));
        assertEquals(1, Agents.count(agent, "Mule|Flow|Default:Responses Per Interval"));
        assertNull(metric("Mule|Flow|billing-api:Responses Per Interval"));
        assertEquals(1, Agents.logLines(agent, "FlowName metric clamp of 1 reached"));
    }

    @Test
    public void flowStartWithoutContextRecordsNothing() throws Exception {
        MuleApp orders = new MuleApp(agent, tracers, "orders-api");
        int metrics = agent.IAgent_getDataAccumulatorFactory().getAll().size();
        // The null-context message is logged only at DEBUG; the finally block restores INFO so
        // other tests see the usual log.
        agent.IAgent_getIndexedProperties().setProperty("log4j.logger.IntroscopeAgent", "DEBUG");
        try {
            // A null process context must add no metric at all.
            orders.run(new InvocationData(new FlowProcessMediator(), new ModuleFlowProcessingTemplate(), null), null, "FlowStart");
        } finally {
            agent.IAgent_getIndexedProperties().setProperty("log4j.logger.IntroscopeAgent", "INFO");
        }
        assertEquals(metrics, agent.IAgent_getDataAccumulatorFactory().getAll().size());
        assertEquals(1, Agents.logLines(agent, "messageProcessContext found as null"));
    }
}
