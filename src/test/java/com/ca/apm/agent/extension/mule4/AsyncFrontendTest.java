package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.ITracer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.core.internal.processor.Logger;
import org.mule.service.http.api.domain.message.response.DefaultHttpResponse;
import org.mule.service.http.api.domain.request.HttpRequestContext;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AsyncFrontendTest {
    private static Agent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(AsyncFrontendTest.class);
    }

    @Before
    public void newThreadTransaction() {
        // Tests share the thread and the agent, so an async transaction left open by an earlier
        // test is closed first.
        AsyncTransactionContext.close();
    }

    @Test
    public void frontendIsOpenWhileTheFlowRunsAndClosedWithDecorationsStatusAndCorId() throws Exception {
        MuleApp orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
        HttpRequestContext request = orders.dispatch(orders.receive("GET", "/orders", "client_id: abc", "x-user: bob"));
        orders.listen(request, "AsyncFrontendStart");
        // Processed while the frontend is open, the Logger is reported under the flow's process
        // metric.
        Agent.Trace logger = orders.process(new Logger(), "process", "event", "Process");
        orders.flow(() -> { });
        DefaultHttpResponse response = orders.respond(request, 201, "Created", "AsyncFrontendEnd");
        Agent.Trace end = Agents.lastTrace(agent);

        assertEquals(Arrays.asList("Mule|Flow|orders-api|Processes|Logger"), logger.components);
        assertEquals(Arrays.asList("Frontends|Apps|orders-api|URLs|/orders"), end.components);
        assertEquals("orders-api", end.parameters.get("TTPlugin.globalAttribute.FlowName"));
        assertEquals("mule-http-connector", end.parameters.get("Plugin Name"));
        assertEquals("abc", end.parameters.get("Client ID"));
        assertEquals("bob", end.parameters.get("User ID"));
        assertEquals("201", end.parameters.get("Status Code"));
        assertEquals("Created", end.parameters.get("Status Message"));
        // The end trace's Transaction ID matches the id the frontend was stored under.
        assertEquals(end.parameters.get("Transaction ID"), end.parameters.get("txnIdForMuleFrontend"));
        assertTrue(response.getHeaders().get("CorID").matches("\\w+,txn-\\d+"));
        // Once the frontend ends, no frontend info remains in the transaction cache.
        assertNull(AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null));
    }

    @Test
    public void responseGetsNoCorIdHeaderUnlessConfigured() throws Exception {
        Map<String, ITracer> tracers = Directives.createAll(agent);
        // Even with response_cor_id_name=CorID, a request that carried no headers gets a response
        // with no headers.
        tracers.put("AsyncFrontendEnd", Directives.create(agent, "AsyncFrontendEnd", "response_cor_id_name=CorID"));
        MuleApp orders = new MuleApp(agent, tracers, "orders-api");
        HttpRequestContext request = orders.dispatch(orders.receive("GET", "/orders"));
        orders.listen(request, "AsyncFrontendStart");
        DefaultHttpResponse response = orders.respond(request, 200, "OK", "AsyncFrontendEnd");

        assertEquals("200", Agents.lastTrace(agent).parameters.get("Status Code"));
        assertTrue(response.getHeaders().isEmpty());
    }
}
