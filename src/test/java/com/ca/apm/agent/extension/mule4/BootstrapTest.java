package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.ning.http.client.RequestBuilder;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static com.ca.apm.agent.extension.mule4.example.Mule4Example.containerClassLoader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BootstrapTest {
    private static Agent agent;
    /**
     * Both tests boot the same app and change the agent's properties, so each asserts only after
     * its own boot.
     */
    private static MuleApp app;

    @BeforeClass
    public static void start() throws Exception {
        agent = Agents.start(BootstrapTest.class);
        app = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    private static String property(String name) {
        return agent.IAgent_getIndexedProperties().getProperty(name);
    }

    /**
     * Runs three version-gated tracers and counts the components recorded: 0 on Mule 3 and 3 on
     * Mule 4.
     */
    private static int gatedComponents() throws Exception {
        return app.run(new InvocationData(app, new RequestBuilder("GET").setUrl("http://localhost:9090/items").build()),
                null, "AsyncFrontendCorrelation", "AsyncThreadFragmentCorrelation", "BackendStart").components.size();
    }

    @Test
    public void bootstrapRecordsMuleMajorVersionAndNioClampLevel() throws Exception {
        app.boot(containerClassLoader(new File("target/test-mule/4"), "4.4.0"));
        assertEquals("4", property("introscope.agent.mule.version"));
        assertEquals("0", property("com.wily.introscope.agent.sockets.clamp.level"));
        assertTrue(Agents.logLines(agent, "Disabling NIO by clamping it to zero") > 0);
    }

    @Test
    public void versionGatedTracersRunOnMule4Only() throws Exception {
        app.boot(containerClassLoader(new File("target/test-mule/3"), "3.9.5"));
        assertEquals("3", property("introscope.agent.mule.version"));
        assertEquals(0, gatedComponents());

        // With no pom.properties the version falls back to "4" and the gated tracers run again.
        app.boot(containerClassLoader(new File("target/test-mule/none"), null));
        assertEquals("4", property("introscope.agent.mule.version"));
        assertEquals(3, gatedComponents());
    }
}
