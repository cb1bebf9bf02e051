package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.ning.http.client.Request;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.ITracer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shipped profile clamps flow names at 1: orders-api is the one known flow. */
public class HttpBackendTest {
    private static final String CALLED = "|WebService at http_//localhost_9090/inventory/items:Responses Per Interval";

    private static Agent agent;
    private static Map<String, ITracer> tracers;

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(HttpBackendTest.class);
        tracers = Directives.createAll(agent);
    }

    @Before
    public void newThreadTransaction() {
        AsyncTransactionContext.close();
    }

    @Test
    public void outboundCallIsNamedCountedAndCorrelated() throws Exception {
        MuleApp orders = new MuleApp(agent, tracers, "orders-api");
        // The frontend is opened first because Called Backends is only counted while a frontend is
        // open.
        orders.listen(orders.dispatch(orders.receive("GET", "/orders")), "AsyncFrontendStart");
        List<Request> requests = new ArrayList<Request>();
        // The call is made inside the flow, so the Called Service metric lands under orders-api.
        orders.flow(Agents.unchecked(() -> requests.add(
                orders.callBackend("GET", "http://localhost:9090/inventory/items", 200, "OK"))));
        Agent.Trace start = Agents.lastTrace(agent, "Backends|WebService at http_//localhost_9090");
        Agent.Trace end = Agents.lastTrace(agent, "Backends|Mule Grizzly HTTP Client");

        assertEquals(1, Agents.count(agent, "Mule|Flow|orders-api|Called Service" + CALLED));
        assertEquals(1, Agents.count(agent, "Frontends|Apps|orders-api|URLs|/orders|Called Backends" + CALLED));
        // The outgoing request must carry a corid header holding this transaction's correlation
        // id.
        assertTrue(requests.get(0).getHeaders().toString().contains("corid=" + AsyncTransactionContext.current()
                .getCrossProcessData().getCorrelationID()));
        assertEquals("GET", start.parameters.get("HTTP Method"));
        assertEquals("200", end.parameters.get("Status Code"));
        assertEquals("OK", end.parameters.get("Status Message"));
    }

    @Test
    public void calledMetricsNeedAnOpenFrontendAndAFlowKnownToTheClamp() throws Exception {
        // billing-api is not known to the flow clamp of 1, so its flow metrics go to Default.
        MuleApp billing = new MuleApp(agent, tracers, "billing-api");
        // No frontend is open yet, so this call adds no Called Service count.
        billing.callBackend("GET", "http://localhost:9090/inventory/items", 200, "OK");
        assertEquals(0, Agents.count(agent, "Mule|Flow|Default|Called Service" + CALLED));

        billing.listen(billing.dispatch(billing.receive("GET", "/prices")), "AsyncFrontendStart");
        billing.callBackend("GET", "http://localhost:9090/inventory/items", 200, "OK");
        // A count of 1 rather than 2 shows that the earlier call recorded nothing.
        assertEquals(1, Agents.count(agent, "Mule|Flow|Default|Called Service" + CALLED));
        assertEquals(1, Agents.count(agent, "Frontends|Apps|billing-api|URLs|/prices|Called Backends" + CALLED));
    }
}
