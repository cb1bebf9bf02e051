package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.service.http.api.domain.request.HttpRequestContext;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The profile asks for the client_id request header in the Grizzly frontend's trace. */
public class HttpFrontendTest {
    private static Agent agent;
    private static MuleApp orders;

    @BeforeClass
    public static void start() throws Exception {
        // Makes the Grizzly frontend copy the client_id request header into
        // httprequest.header.client_id.
        agent = Agents.start(HttpFrontendTest.class,
                "introscope.agent.transactiontracer.parameter.httprequest.headers=client_id");
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    @Test
    public void requestIsTracedByTheFrontendsAndTimedByTheResponse() throws Exception {
        // The query is split from the path: URL is "/orders" and URL Query is "id=7".
        HttpRequestContext request = orders.dispatch(orders.receive("GET", "/orders?id=7", "client_id: abc", "corid: c-1,x",
                "Referer: http://shop.local/cart"));
        Agent.Trace frontend = orders.listen(request, "HttpFrontend");
        Agent.Trace grizzly = orders.listen(request, "GrizzlyFrontend");
        // The response ends the async transaction and adds the one Async Average Response Time
        // sample checked below.
        orders.respond(request, 200, "OK", "HttpResponse");
        Agent.Trace response = Agents.lastTrace(agent);

        assertEquals(Arrays.asList("Frontends|Apps|orders-api|URLs|/orders"), frontend.components);
        assertEquals("orders-api", frontend.parameters.get("TTPlugin.globalAttribute.FlowName"));
        assertEquals("mule-http-connector", frontend.parameters.get("Plugin Name"));
        assertEquals("abc", frontend.parameters.get("Client ID"));
        // Both frontends name the same component.
        assertEquals(frontend.components, grizzly.components);
        assertEquals("/orders", grizzly.parameters.get("URL"));
        assertEquals("id=7", grizzly.parameters.get("URL Query"));
        assertEquals("GET", grizzly.parameters.get("HTTP Method"));
        assertEquals("http://shop.local/cart", grizzly.parameters.get("Refering URL"));
        assertEquals("orders-api", grizzly.parameters.get("Application Name"));
        assertEquals("abc", grizzly.parameters.get("httprequest.header.client_id"));
        assertEquals("200", response.parameters.get("Status Code"));
        assertEquals("OK", response.parameters.get("Reason Phrase"));
        assertEquals(1, Agents.average(agent, "Frontends|Apps|orders-api|URLs|/orders:Async Average Response Time (ms)").getCount());
        // The cross-tracer entry is keyed by the application name plus the hex hash code of the
        // request. It must be gone once the response is done.
        assertNull(CrossTracerDataStore.get("orders-api" + Integer.toHexString(request.getRequest().hashCode())));
    }

    @Test
    public void frontendWithoutGrizzlyRequestIsNamedByTheRequestPath() throws Exception {
        // The colon in the path becomes an underscore: "/api/v1:orders" is named "/api/v1_orders".
        // With no client_id header, Client ID is absent.
        Agent.Trace frontend = orders.listen(orders.dispatch(orders.receive("GET", "/api/v1:orders")), "HttpFrontend");
        assertEquals(Arrays.asList("Frontends|Apps|orders-api|URLs|/api/v1_orders"), frontend.components);
        assertFalse(frontend.parameters.containsKey("Client ID"));
    }
}
