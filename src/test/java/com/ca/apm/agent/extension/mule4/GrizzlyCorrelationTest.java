package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GrizzlyCorrelationTest {
    private static MuleApp orders;

    @BeforeClass
    public static void start() throws Exception {
        Agent agent = Agents.start(GrizzlyCorrelationTest.class);
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    /**
     * Each test starts without a thread transaction, so no correlation id carries over from an
     * earlier test.
     */
    @Before
    public void newThreadTransaction() {
        AsyncTransactionContext.close();
    }

    private static String correlationId() {
        return AsyncTransactionContext.current().getCrossProcessData().getCorrelationID();
    }

    private static String corIdHeader(FilterChainContext received) {
        return ((HttpRequestPacket) ((HttpContent) received.getMessage()).getHttpHeader()).getHeader("CorID");
    }

    @Test
    public void requestWithoutCorIdGetsTheOutgoingCorrelationId() throws Exception {
        FilterChainContext received = orders.receive("GET", "/orders");
        orders.dispatch(received);
        // The outgoing CorID is "correlationId,transactionId", both taken from this thread's
        // transaction.
        assertEquals(correlationId() + "," + AsyncTransactionContext.current().getId(), corIdHeader(received));
    }

    @Test
    public void requestWithCorIdAdoptsTheIncomingCorrelation() throws Exception {
        // For "7f3a,caller" only the part before the comma is adopted. The outgoing header then
        // becomes "7f3a," plus this transaction's id.
        FilterChainContext received = orders.receive("GET", "/orders", "CorID: 7f3a,caller");
        orders.dispatch(received);
        assertEquals("7f3a", correlationId());
        assertEquals("7f3a," + AsyncTransactionContext.current().getId(), corIdHeader(received));
    }

    @Test
    public void codecFilterAdoptsTheResponseCorrelationForAllowedClassesOnly() throws Exception {
        // The second response must come after the first: the dispatcher filter is not an allowed
        // class, so 99b1 stays in place.
        orders.clientResponse("com.ning.http.client.providers.grizzly.AhcEventFilter", "99b1");
        assertEquals("99b1", correlationId());
        orders.clientResponse("org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter", "5e5e");
        assertEquals("99b1", correlationId());
    }
}
