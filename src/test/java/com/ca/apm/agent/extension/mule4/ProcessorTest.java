package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.core.internal.processor.Logger;
import org.mule.runtime.core.internal.processor.PagingProviderProducer;
import org.mule.runtime.core.internal.processor.RaiseErrorProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ca.apm.agent.extension.mule4.example.Mule4Example.ORDER_COMPONENT;
import static org.junit.Assert.assertEquals;

public class ProcessorTest {
    private static Agent agent;
    private static MuleApp orders;

    @BeforeClass
    public static void start() throws Exception {
        // A flow clamp of 10 lets both orders-api and clamped-api keep their own flow names.
        agent = Agents.start(ProcessorTest.class, "introscope.agent.flowName.clamp=10");
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    @Test
    public void processorsAreNamedAfterTheirFlowAndClass() {
        List<Agent.Trace> traces = new ArrayList<Agent.Trace>();
        orders.flow(Agents.unchecked(() -> {
            traces.add(orders.execute(ORDER_COMPONENT, "place"));
            traces.add(orders.process(new Logger(), "process", "event", "Process"));
            // The paging producer is named under Paging, not Processes.
            traces.add(orders.process(new PagingProviderProducer(Arrays.<Object>asList(1, 2), 1), "produce", null, "PagingProducer"));
        }));
        assertEquals(Arrays.asList("Mule|Flow|orders-api|Processes|OrderComponent"), traces.get(0).components);
        assertEquals(Arrays.asList("Mule|Flow|orders-api|Processes|Logger"), traces.get(1).components);
        assertEquals(Arrays.asList("Mule|Flow|orders-api|Paging"), traces.get(2).components);
    }

    @Test
    public void processorReturningMonoErrorIsReportedAsError() {
        List<Agent.Trace> traces = new ArrayList<Agent.Trace>();
        // The raised error goes through the ProcessError tracer, which counts Errors Per Interval
        // and sets the Error Message.
        orders.flow(() -> traces.add(orders.process(new RaiseErrorProcessor("Inventory unavailable"), "apply", "event",
                "Process", "ProcessError")));
        assertEquals(1, Agents.count(agent, "Mule|Flow|orders-api|Processes|RaiseErrorProcessor:Errors Per Interval"));
        assertEquals("Inventory unavailable", traces.get(0).parameters.get("Error Message"));
    }

    @Test
    public void executorOfHttpListenerIsSkipped() {
        List<Agent.Trace> traces = new ArrayList<Agent.Trace>();
        orders.flow(Agents.unchecked(() -> traces.add(orders.executeListener())));
        // The executor of the HTTP listener names no component at all.
        assertEquals(0, traces.get(0).components.size());
    }

    @Test
    public void processesPastTheClampOfTheirFlowAreReportedAsDefault() throws Exception {
        MuleApp clamped = new MuleApp(agent, Directives.createAll(agent), "clamped-api");
        List<Agent.Trace> traces = new ArrayList<Agent.Trace>();
        // A processes clamp of 1 lets the Logger take the only slot, so the next process is named
        // Default.
        agent.IAgent_getIndexedProperties().setProperty("introscope.agent.processes.clamp", "1");
        try {
            clamped.flow(Agents.unchecked(() -> {
                traces.add(clamped.process(new Logger(), "process", "event", "Process"));
                traces.add(clamped.execute(ORDER_COMPONENT, "place"));
            }));
        } finally {
            // Set back to 10 even on failure, because the agent is shared with the other tests in
            // this class.
            agent.IAgent_getIndexedProperties().setProperty("introscope.agent.processes.clamp", "10");
        }
        assertEquals(Arrays.asList("Mule|Flow|clamped-api|Processes|Logger"), traces.get(0).components);
        assertEquals(Arrays.asList("Mule|Flow|clamped-api|Processes|Default"), traces.get(1).components);
    }
}
