package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiDataStore;
import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.mulesoft.mule.runtime.gw.api.Api;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GatewayMetricsTest {
    private static Agent agent;
    private static MuleApp orders;

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(GatewayMetricsTest.class);
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    private static Object interceptor(String policyTemplate) throws Exception {
        // Each test uses a different template, so absolute counts start at zero whatever the test
        // order.
        return orders.policyObject(policyTemplate, "PolicyInterceptor", policyTemplate);
    }

    @Test
    public void policyFailuresStatusesAndTrackedApisAreRecorded() throws Exception {
        Object rateLimiting = interceptor("rate-limiting-policy-template:1.2.0");
        for (Throwable failure : new Throwable[] {new TimeoutException(), new ConnectException(), new IOException()}) {
            orders.run(new InvocationData(rateLimiting, failure), null, "ResponseTimeout");
        }
        orders.run(new InvocationData(rateLimiting, "event", 429), null, "PolicyViolation");
        orders.run(new InvocationData(rateLimiting, "event", 200), null, "PolicyViolation");
        orders.run(new InvocationData(rateLimiting, new Api(42L)), null, "ApiTracking");

        // The template is reported under its display name "Rate limiting", not its id.
        String policy = "Mule|Flow|orders-api|Policies|Rate limiting:";
        assertEquals(1, Agents.count(agent, policy + "Response Timeouts Per Interval"));
        assertEquals(1, Agents.count(agent, policy + "Connect Errors Per Interval"));
        assertEquals(1, Agents.count(agent, policy + "Undefined Errors Per Interval"));
        assertEquals(1, Agents.count(agent, policy + "Violations Per Interval"));
        assertEquals(1, Agents.count(agent, policy + "4xx Count Per Interval"));
        assertEquals(1, Agents.count(agent, policy + "2xx Count Per Interval"));
        assertTrue(MuleApiDataStore.isApiDataExists(42L));
    }

    @Test
    public void skippedErrorsAreNotCountedAndMappedErrorsUseTheirMetric() throws Exception {
        Object spikeControl = interceptor("spike-control-policy-template:1.0.0");
        // Invoked directly with a freshly configured tracer; a skipped error creates no Spike
        // Control metric at all, not even a zero one.
        agent.invoke(new InvocationData(spikeControl, new IllegalStateException()), null,
                Directives.create(agent, "ResponseTimeout", "skip_errors=IllegalStateException"));
        assertEquals(0, agent.IAgent_getDataAccumulatorFactory().getAll().keySet().stream()
                .filter(name -> name.contains("Spike Control")).count());

        agent.invoke(new InvocationData(spikeControl, new IllegalStateException()), null,
                Directives.create(agent, "ResponseTimeout", "error_metric_mapping=IllegalStateException=Bad States Per Interval"));
        assertEquals(1, Agents.count(agent, "Mule|Flow|orders-api|Policies|Spike Control:Bad States Per Interval"));
        assertEquals(0, Agents.count(agent, "Mule|Flow|orders-api|Policies|Spike Control:Undefined Errors Per Interval"));
    }

    @Test
    public void statusesFrom400OnAreViolations() throws Exception {
        Object whitelist = interceptor("ip-whitelist-policy-template:1.0.0");
        // 399 is the last status that is not a violation, and 400 the first that is.
        orders.run(new InvocationData(whitelist, "event", 399), null, "PolicyViolation");
        assertEquals(0, Agents.count(agent, "Mule|Flow|orders-api|Policies|IP whitelist:Violations Per Interval"));
        orders.run(new InvocationData(whitelist, "event", 400), null, "PolicyViolation");
        assertEquals(1, Agents.count(agent, "Mule|Flow|orders-api|Policies|IP whitelist:Violations Per Interval"));
    }

    @Test
    public void policyTemplatesAreShownByTheirDisplayName() {
        String app = "domain/default/app/orders-api/";
        // Known templates found after the group prefix get a display name, an unknown policy name
        // is kept as given, and a plugin path yields the plugin name.
        MuleAppData cors = MuleExtractData.getMuleAppData(app + "policy/com.mulesoft.anypoint.policy.template:cors-policy-template:1.1.0");
        assertEquals("orders-api", cors.getFlowName());
        assertEquals("Cross-Origin resource sharing", cors.getPolicyName());
        assertEquals("JWT Validation", MuleExtractData.getMuleAppData(app + "policy/com.mulesoft.anypoint.policy.template:jwt-validation").getPolicyName());
        assertEquals("header-injection-1.0", MuleExtractData.getMuleAppData(app + "policy/header-injection-1.0").getPolicyName());
        assertEquals("mule-http-connector", MuleExtractData.getMuleAppData(app + "plugin/mule-http-connector").getPluginName());
    }
}
