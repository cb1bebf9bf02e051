package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Directives;
import com.ca.apm.agent.extension.mule4.example.MuleApp;
import com.wily.introscope.agent.Agent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.container.internal.ClasspathModuleDiscoverer;
import org.mule.runtime.container.internal.ContainerOnlyLookupStrategy;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClassLoadingTest {
    private static MuleApp orders;

    @BeforeClass
    public static void start() throws Exception {
        Agent agent = Agents.start(ClassLoadingTest.class);
        orders = new MuleApp(agent, Directives.createAll(agent), "orders-api");
    }

    @Test
    public void agentPackagesAreLookedUpInTheContainerAndTheAgentJarBecomesAModule() {
        MuleClassLoaderLookupPolicy policy = new MuleClassLoaderLookupPolicy();
        Object wily = orders.lookup(policy, "com.wily.introscope.agent");
        assertTrue(wily instanceof ContainerOnlyLookupStrategy);
        // The com.ca.apm prefix gets the very same strategy instance as the agent package.
        assertSame(wily, orders.lookup(policy, "com.ca.apm.foo"));

        List<MuleModule> modules = orders.discoverModules(new ClasspathModuleDiscoverer(new ArrayList<MuleModule>()));
        // The only module found is the one built from Agent.jar.
        assertEquals(1, modules.size());
        MuleModule agentModule = modules.get(0);
        assertEquals("wily.agent", agentModule.getName());
        // Exported packages, paths and services come from the entries buildAgentJar writes.
        assertEquals("[com.wily.introscope.agent]", agentModule.getExportedPackages().toString());
        assertEquals("[com/wily/introscope/agent/agent.properties]", agentModule.getExportedPaths().toString());
        assertEquals(Arrays.asList("com.wily.introscope.agent.IAgent=com.wily.introscope.agent.Agent"), agentModule.getExportedServices());
    }

    @Test
    public void onlyTheAgentsPackagePrefixesGetTheContainerOnlyStrategy() {
        MuleClassLoaderLookupPolicy policy = new MuleClassLoaderLookupPolicy();
        // com.jrockit is also container-only, while other packages and the empty name get no
        // strategy.
        assertTrue(orders.lookup(policy, "com.jrockit.vm") instanceof ContainerOnlyLookupStrategy);
        assertNull(orders.lookup(policy, "org.acme.orders"));
        assertNull(orders.lookup(policy, ""));
    }
}
