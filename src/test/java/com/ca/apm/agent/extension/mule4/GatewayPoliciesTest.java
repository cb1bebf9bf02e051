package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class GatewayPoliciesTest {
    private static final String CORS = "cors-policy-template:1.1.0";
    private static final String RATE_LIMITING = "rate-limiting-policy-template:1.2.0";
    /**
     * The agent is shared by every test in this class and this counter only grows, so tests read
     * it before acting and compare against that reading rather than against zero.
     */
    private static final String CORS_VIOLATIONS = "Mule|Flow|orders-api|Policies|Cross-Origin resource sharing:Violations Per Interval";

    private static Agent agent;
    private static MuleApp orders;
    /**
     * Shared by every cors() call, and the traces expect exactly these two headers, so tests must
     * not change it.
     */
    private static Map<String, String> preflight = new HashMap<String, String>();

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(GatewayPoliciesTest.class);
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
        preflight.put("origin", "https://shop.example");
        preflight.put("access-control-request-method", "POST");
    }

    /**
     * Runs the CORS interceptor on the preflight headers. The lambda stands in for the policy
     * body: a non-null failure is thrown and wins over result, and otherwise result is returned.
     */
    private static Agent.Trace cors(Object result, RuntimeException failure) throws Exception {
        return orders.run(new InvocationData(orders.policyObject(CORS, "PolicyInterceptor", "cors"), "event", preflight), () -> {
            if (failure != null) {
                throw failure;
            }
            return result;
        }, "PolicyCors");
    }

    private static Agent.Trace rateLimit(Object result, RuntimeException failure) throws Exception {
        return orders.run(new InvocationData(orders.policyObject(RATE_LIMITING, "PolicyInterceptor", "rate-limiting"), "event"), () -> {
            if (failure != null) {
                throw failure;
            }
            return result;
        }, "PolicyRateLimit");
    }

    @Test
    public void allowedRequestIsTracedByTheCorsRateLimitAndDebugTracers() throws Exception {
        Map<String, String> allowed = new HashMap<String, String>();
        allowed.put("access-control-allow-origin", "https://shop.example");
        allowed.put("access-control-allow-methods", "GET, POST");
        allowed.put("access-control-max-age", "600");
        // Read first, so the test can show that an allowed request adds no violation.
        long violations = Agents.count(agent, CORS_VIOLATIONS);
        Agent.Trace cors = cors(orders.policyObject(CORS, "CorsResult", allowed), null);
        Agent.Trace rateLimit = rateLimit(orders.policyObject(RATE_LIMITING, "RateLimitResult", 4L, 5L, 30000L), null);
        // The method body is null, so nothing is returned and the debug tracer logs a NULL return
        // value. The 7 is logged as parameter 2.
        orders.run(new InvocationData(orders.policyObject(RATE_LIMITING, "PolicyInterceptor", "debug"), "event", 7), null, "Debug");

        assertEquals("https://shop.example", cors.parameters.get("origin"));
        assertEquals("POST", cors.parameters.get("access-control-request-method"));
        assertEquals("https://shop.example", cors.parameters.get("access-control-allow-origin"));
        assertEquals("GET, POST", cors.parameters.get("access-control-allow-methods"));
        assertEquals("600", cors.parameters.get("access-control-max-age"));
        assertEquals(violations, Agents.count(agent, CORS_VIOLATIONS));
        assertEquals("4", rateLimit.parameters.get("AvailableQuota"));
        assertEquals("5", rateLimit.parameters.get("MaximumAllowedRequests"));
        assertEquals("30000", rateLimit.parameters.get("RemainingFrame"));
        assertEquals("RateLimitResult", rateLimit.parameters.get("Request Status"));
        // Each line is expected exactly once because only this test runs the debug tracer in this
        // class.
        assertEquals(1, Agents.logLines(agent, "TestDebugTracer - Declared Field - policyId"));
        assertEquals(1, Agents.logLines(agent, "TestDebugTracer - Parameter - 2 - java.lang.Integer, 7"));
        assertEquals(1, Agents.logLines(agent, "TestDebugTracer - Return Value - NULL"));
    }

    @Test
    public void corsRefusalAndFailureAreViolations() throws Exception {
        long violations = Agents.count(agent, CORS_VIOLATIONS);
        // An empty header map counts as a refusal. It is a violation but carries no Error Message.
        Agent.Trace refused = cors(orders.policyObject(CORS, "CorsResult", Collections.emptyMap()), null);
        assertEquals(violations + 1, Agents.count(agent, CORS_VIOLATIONS));
        assertFalse(refused.parameters.containsKey("Error Message"));

        // A thrown exception is also a violation, and its message becomes the Error Message.
        Agent.Trace failed = cors(null, new IllegalArgumentException("Origin not allowed"));
        assertEquals(violations + 2, Agents.count(agent, CORS_VIOLATIONS));
        assertEquals("Origin not allowed", failed.parameters.get("Error Message"));
    }

    @Test
    public void rateLimitErrorsCarryQuotaOnlyWhenTheyAreRateLimitErrors() throws Exception {
        // Built through policyObject and cast, since QuotaExceeded extends RuntimeException. The
        // quota parameters come from its getters: 0 available of 5, with 12000 left in the frame.
        Agent.Trace exceeded = rateLimit(null, (RuntimeException) orders.policyObject(RATE_LIMITING, "QuotaExceeded",
                "Quota exceeded", 0L, 5L, 12000L));
        assertEquals("0", exceeded.parameters.get("AvailableQuota"));
        assertEquals("QuotaExceeded", exceeded.parameters.get("Request Status"));
        assertEquals("Quota exceeded", exceeded.parameters.get("Error Message"));

        // An exception that is not a rate-limit one gives no quota parameters, and Request Status
        // falls back to its simple class name.
        Agent.Trace other = rateLimit(null, new IllegalStateException("Rate limiting is not configured"));
        assertNull(other.parameters.get("AvailableQuota"));
        assertEquals("IllegalStateException", other.parameters.get("Request Status"));
        assertEquals("Rate limiting is not configured", other.parameters.get("Error Message"));
    }
}
