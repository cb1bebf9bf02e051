package com.ca.apm.agent.extension.mule4.example;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.InvocationData;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.container.internal.ClasspathModuleDiscoverer;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;
import org.mule.runtime.core.internal.processor.Logger;
import org.mule.runtime.core.internal.processor.PagingProviderProducer;
import org.mule.runtime.core.internal.processor.RaiseErrorProcessor;
import org.mule.service.http.api.domain.request.HttpRequestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * The start: does the agent's part for the Mule 4 extension. It lays out an agent home with the shipped
 * profile and a small Agent.jar, starts the stand-in agent, creates every tracer of the directive table and
 * drives one Mule application's requests through them as Mule would call them, printing what the agent
 * recorded.
 */
public class Mule4Example {
    /**
     * Class name handed to MuleApp.execute together with the method name "place".
     */
    public static final String ORDER_COMPONENT = "com.ca.apm.agent.extension.mule4.example.app.OrderComponent";
    /**
     * Resource paths without the ".class" suffix; buildAgentJar reads each one from this class's
     * loader and writes it into Agent.jar, and ClassLoadingTest expects that jar to export the
     * package com.wily.introscope.agent.
     */
    private static final String[] AGENT_JAR_CLASSES = {"com/wily/introscope/agent/IAgent", "com/wily/introscope/agent/AgentShim"};

    public static void main(String[] args) throws Exception {
        // Each run copies the shipped profile over the old one with REPLACE_EXISTING, so a rerun
        // starts from the shipped settings again.
        Agent agent = startAgent(new File("target/agent-home"));
        MuleApp orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");

        section("Bootstrap");
        // Version "4.4.0" lets the version-gated tracers run; BootstrapTest shows it recorded as
        // major version "4" with the sockets clamp level set to "0".
        orders.boot(containerClassLoader(new File("target/mule-home"), "4.4.0"));
        printProperty(agent, "introscope.agent.mule.version");
        printProperty(agent, "com.wily.introscope.agent.sockets.clamp.level");

        section("Flows and their processors (orders-api twice, then billing-api past the flow clamp)");
        // Runnable.run cannot throw checked exceptions, so they are rethrown wrapped in
        // IllegalStateException.
        Runnable processors = () -> {
            try {
                orders.execute(ORDER_COMPONENT, "place");
                orders.process(new Logger(), "process", "order-1", "Process");
                orders.executeListener();
                orders.process(new PagingProviderProducer(Arrays.<Object>asList(1, 2, 3), 2), "produce", null, "PagingProducer");
                // The error processor goes through both the Process and the ProcessError tracer.
                orders.process(new RaiseErrorProcessor("Inventory unavailable"), "apply", "order-1", "Process", "ProcessError");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        orders.flow(processors);
        orders.flow(() -> { });
        // The shipped profile clamps flow names at 1 and orders-api already holds that slot, so
        // billing-api is counted under Mule|Flow|Default and keeps its real path only in "Actual
        // Path".
        InvocationData billing = new MuleApp(agent, Directives.createAll(agent), "billing-api").flow(() -> { });
        System.out.println("billing-api reported under Mule|Flow|Default, Actual Path: " + billing.get("Actual Path"));
        printMetrics(agent, "Mule|Flow|");

        section("HTTP frontend and response: GET /orders?id=7");
        // Headers are "Name: value" strings; the corid value "c-1,x" holds a comma.
        HttpRequestContext request = orders.dispatch(orders.receive("GET", "/orders?id=7", "client_id: abc", "corid: c-1,x",
                "Referer: http://shop.local/cart"));
        orders.listen(request, "HttpFrontend");
        orders.listen(request, "GrizzlyFrontend");
        orders.respond(request, 200, "OK", "HttpResponse");

        section("Async HTTP frontend with a flow that calls a backend: POST /orders");
        request = orders.dispatch(orders.receive("POST", "/orders", "client_id: abc", "x-user: bob"));
        // The async frontend stays open from here until AsyncFrontendEnd, so the flow below and
        // its backend call run inside it.
        orders.listen(request, "AsyncFrontendStart", "AsyncFrontendCorrelation");
        orders.flow(() -> {
            // The flow thread's fragment is correlated before the backend call, so that call
            // belongs to the open frontend.
            orders.run(new InvocationData(Thread.currentThread()), null, "AsyncThreadFragmentCorrelation");
            try {
                System.out.println("backend request headers: " + orders.callBackend("GET",
                        "http://localhost:9090/inventory/items", 200, "OK").getHeaders());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // AsyncFrontendTest shows this response gains a CorID header shaped like "<word
        // characters>,txn-<digits>".
        System.out.println("response headers: " + orders.respond(request, 201, "Created", "AsyncFrontendEnd").getHeaders());

        section("Grizzly correlation");
        FilterChainContext received = orders.receive("GET", "/orders");
        orders.dispatch(received);
        // Dispatch adds a CorID header to a request that arrived without one.
        System.out.println("request without CorID now has CorID: " + corId(received));
        received = orders.receive("GET", "/orders", "CorID: 7f3a,caller");
        orders.dispatch(received);
        System.out.println("request with CorID 7f3a,caller: correlation id " + correlationId() + ", header " + corId(received));
        // Apart from the CorID, the filter class is the only input that differs between these two
        // calls, and the printed correlation ids show its effect.
        orders.clientResponse("com.ning.http.client.providers.grizzly.AhcEventFilter", "99b1");
        System.out.println("AhcEventFilter, response to CorID 99b1: correlation id " + correlationId());
        orders.clientResponse("org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter", "5e5e");
        System.out.println("another filter class, response to CorID 5e5e: correlation id " + correlationId());
        // Closing the context here leaves no frontend open for the next section.
        AsyncTransactionContext.close();

        section("HTTP backend without an open frontend");
        orders.callBackend("GET", "http://localhost:9090/inventory/items", 200, "OK");

        section("API gateway: the rate-limiting policy of orders-api");
        Object interceptor = orders.policyObject("rate-limiting-policy-template:1.2.0", "PolicyInterceptor", "rate-limiting");
        // TimeoutException counts as a response timeout and ConnectException as a connect error;
        // any other throwable counts as an undefined error.
        for (Throwable failure : new Throwable[] {new TimeoutException("no response"),
                new java.net.ConnectException("refused"), new IllegalStateException("bad state")}) {
            orders.run(new InvocationData(interceptor, failure), null, "ResponseTimeout");
        }
        // Statuses from 400 up count as violations; 429 also counts in the 4xx metric and 200 in
        // the 2xx metric.
        orders.run(new InvocationData(interceptor, "event", 429), null, "PolicyViolation");
        orders.run(new InvocationData(interceptor, "event", 200), null, "PolicyViolation");
        // Tracking Api 42 puts its id in MuleApiDataStore, which the next line checks.
        orders.run(new InvocationData(interceptor, new com.mulesoft.mule.runtime.gw.api.Api(42L)), null, "ApiTracking");
        System.out.println("API 42 tracked: "
                + com.ca.apm.agent.extension.mule4.common.store.MuleApiDataStore.isApiDataExists(42L));

        section("API gateway: CORS and rate-limit decisions, debug tracer");
        Object cors = orders.policyObject("cors-policy-template:1.1.0", "PolicyInterceptor", "cors");
        Map<String, String> preflight = new HashMap<String, String>();
        preflight.put("origin", "https://shop.example");
        preflight.put("access-control-request-method", "POST");
        Map<String, String> allowed = new HashMap<String, String>();
        allowed.put("access-control-allow-origin", "https://shop.example");
        allowed.put("access-control-allow-methods", "GET, POST");
        allowed.put("access-control-max-age", "600");
        Object allowedResult = orders.policyObject("cors-policy-template:1.1.0", "CorsResult", allowed);
        Object refusedResult = orders.policyObject("cors-policy-template:1.1.0", "CorsResult", Collections.emptyMap());
        // The same preflight is run three times: once allowed, once refused with an empty header
        // map, and once with a thrown exception.
        orders.run(new InvocationData(cors, "event", preflight), () -> allowedResult, "PolicyCors");
        orders.run(new InvocationData(cors, "event", preflight), () -> refusedResult, "PolicyCors");
        orders.run(new InvocationData(cors, "event", preflight), () -> {
            throw new IllegalArgumentException("Origin https://shop.example is not allowed");
        }, "PolicyCors");
        Object rateLimit = orders.policyObject("rate-limiting-policy-template:1.2.0", "PolicyInterceptor", "rate-limiting");
        Object decision = orders.policyObject("rate-limiting-policy-template:1.2.0", "RateLimitResult", 4L, 5L, 30000L);
        RuntimeException exceeded = (RuntimeException) orders.policyObject("rate-limiting-policy-template:1.2.0",
                "QuotaExceeded", "Quota exceeded", 0L, 5L, 12000L);
        orders.run(new InvocationData(rateLimit, "event"), () -> decision, "PolicyRateLimit");
        // This exception is thrown from inside the traced call, so the tracer sees it as the
        // call's failure and not as a return value.
        orders.run(new InvocationData(rateLimit, "event"), () -> {
            throw exceeded;
        }, "PolicyRateLimit");
        orders.run(new InvocationData(rateLimit, "event"), () -> {
            throw new IllegalStateException("Rate limiting is not configured");
        }, "PolicyRateLimit");
        orders.run(new InvocationData(rateLimit, "event", 7), () -> "done", "Debug");

        section("Mule class loading");
        MuleClassLoaderLookupPolicy lookupPolicy = new MuleClassLoaderLookupPolicy();
        // The agent package and the com.ca.apm prefix get the container-only strategy;
        // org.acme.orders gets none, and null is printed.
        for (String packageName : new String[] {"com.wily.introscope.agent", "com.ca.apm.foo", "org.acme.orders"}) {
            orders.lookup(lookupPolicy, packageName);
            System.out.println(packageName + " -> " + lookupPolicy.getPackageLookupStrategy(packageName));
        }
        // The discoverer starts with an empty list, and ClassLoadingTest expects Agent.jar to be
        // the only module found, named "wily.agent".
        List<MuleModule> modules = orders.discoverModules(new ClasspathModuleDiscoverer(new ArrayList<MuleModule>()));
        System.out.println("modules: " + modules);

        section("Metrics");
        printMetrics(agent, "");
    }

    private static void printMetrics(Agent agent, String prefix) {
        // An empty prefix matches every name, so the final section prints all metrics.
        for (Map.Entry<String, Object> metric : agent.IAgent_getDataAccumulatorFactory().getAll().entrySet()) {
            if (metric.getKey().startsWith(prefix)) {
                System.out.println(metric.getKey() + " = " + metric.getValue());
            }
        }
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("=== " + title);
    }

    private static void printProperty(Agent agent, String name) {
        System.out.println(name + "=" + agent.IAgent_getIndexedProperties().getProperty(name));
    }

    private static String corId(FilterChainContext received) {
        // The message must be HttpContent whose header is an HttpRequestPacket, or a
        // ClassCastException is thrown.
        return ((HttpRequestPacket) ((HttpContent) received.getMessage()).getHttpHeader()).getHeader("CorID");
    }

    private static String correlationId() {
        return AsyncTransactionContext.current().getCrossProcessData().getCorrelationID();
    }

    /**
     * Lays out an agent home ({@code home/core/config/IntroscopeAgent.profile}, from the shipped profile with
     * {@code overrides} "name=value" appended, and {@code home/Agent.jar}), starts the agent and registers it.
     */
    public static Agent startAgent(File home, String... overrides) throws IOException {
        File profile = new File(home, "core/config/IntroscopeAgent.profile");
        profile.getParentFile().mkdirs();
        // The source path is relative to the working directory, so this only works when started
        // from the project root.
        Files.copy(new File("example/IntroscopeAgent.profile").toPath(), profile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Append mode puts the overrides after the shipped lines; each is written after a newline
        // so it starts a fresh line even when the file lacks a trailing newline.
        OutputStream out = new FileOutputStream(profile, true);
        try {
            for (String override : overrides) {
                out.write(("\n" + override).getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
        buildAgentJar(new File(home, "Agent.jar"));
        Agent agent = new Agent(profile);
        // Registered so that code reaching the agent through AgentShim gets this instance.
        AgentShim.setAgent(agent);
        return agent;
    }

    private static void buildAgentJar(File jar) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            for (String className : AGENT_JAR_CLASSES) {
                out.putNextEntry(new JarEntry(className + ".class"));
                // getResourceAsStream returns null for a class that is not on the class path, and
                // the read below then fails with a NullPointerException.
                InputStream in = Mule4Example.class.getClassLoader().getResourceAsStream(className + ".class");
                try {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream and never 0 for a non-empty buffer, so the
                    // loop ends exactly at end of file.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // These two entries become the module's exported path and its exported IAgent=Agent
            // service in ClassLoadingTest.
            out.putNextEntry(new JarEntry("com/wily/introscope/agent/agent.properties"));
            out.write("agent.version=stand-in\n".getBytes("UTF-8"));
            out.putNextEntry(new JarEntry("META-INF/services/com.wily.introscope.agent.IAgent"));
            out.write("com.wily.introscope.agent.Agent\n".getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The Mule container's class loader; its boot module's pom.properties holds {@code version} (none if null). */
    public static ClassLoader containerClassLoader(File muleHome, String version) throws IOException {
        File boot = new File(muleHome, "lib/boot");
        File pom = new File(boot, "META-INF/maven/com.mulesoft.mule.runtime.modules/mule-module-boot-ee/pom.properties");
        pom.getParentFile().mkdirs();
        // A null version removes any pom.properties left by an earlier run; BootstrapTest shows a
        // missing version read as Mule "4".
        if (version == null) {
            pom.delete();
        } else {
            Files.write(pom.toPath(), ("version=" + version + "\n").getBytes("UTF-8"));
        }
        // With a null parent only the bootstrap classes and lib/boot are visible, so nothing from
        // the application class path leaks in.
        return new URLClassLoader(new URL[] {boot.toURI().toURL()}, null);
    }
}
