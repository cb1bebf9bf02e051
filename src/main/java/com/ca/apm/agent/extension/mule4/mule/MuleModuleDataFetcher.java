/*
 * Creates Mule runtime objects by reflection, loading their classes through the class loader of a
 * Mule object the caller passes in. createMuleModule runs the runtime's jar explorer over the
 * agent jar URI, then passes the packages, resources and services it reports, together with two
 * empty sets, to the first declared MuleModule constructor under the name "wily.agent".
 * getContainerOnlyLookupStrategy builds a container-only lookup strategy once and caches it in the
 * singleton. getLookupStrategies reads the lookup strategy map straight from a lookup policy
 * object's field. A reflective construction failure gives null instead of an exception.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public class MuleModuleDataFetcher {

    /**
     * The only instance; it also serves as the lock that guards creation of the cached strategy.
     */
    private static final MuleModuleDataFetcher INSTANCE = new MuleModuleDataFetcher();

    private static final String MULE_MODULE = "org.mule.runtime.container.api.MuleModule";
    private static final String FILE_JAR_EXPLORER = "org.mule.runtime.module.artifact.internal.util.FileJarExplorer";
    private static final String CONTAINER_ONLY_LOOKUP_STRATEGY = "org.mule.runtime.container.internal.ContainerOnlyLookupStrategy";

    private static final String EXPLORE = "explore";
    private static final String GET_PACKAGES = "getPackages";
    private static final String GET_RESOURCES = "getResources";
    private static final String GET_SERVICES = "getServices";
    private static final String FLD_LOOKUP_STRATEGIES = "lookupStrategies";

    /**
     * volatile makes the double-checked read safe, so other threads see a fully built object; a
     * null result from creation is not kept, so the next call tries to create it again.
     */
    private volatile Object cachedContainerOnlyLookupStrategyObject = null;

    private MuleModuleDataFetcher() {

    }

    public static MuleModuleDataFetcher getInstance() {
        return INSTANCE;
    }

    private Object getJreInfoFromFileJarExplorer(Object classpathModuleDiscovererObject, URI agentJarUri) {
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        // Loading the explorer through the discoverer's class loader lets it resolve inside the
        // Mule runtime; explore is chosen by its single URI parameter type.
        Object fileJarExplorerObject = MuleGatewayReflectionUtil.createClassObject(classLoader, FILE_JAR_EXPLORER);
        return MuleGatewayReflectionUtil.getObjectFromMethod(fileJarExplorerObject, EXPLORE
                , new String [] {URI.class.getName()}, new Object [] {agentJarUri});
    }

    public Object createMuleModule(Object classpathModuleDiscovererObject, URI agentJarUri) {
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        Class<?> muleModuleClazz = MuleGatewayReflectionUtil.createClass(classLoader, MULE_MODULE);
        Constructor[] declaredConstructors = muleModuleClazz.getDeclaredConstructors();
        // Returns before the agent jar is explored when no constructor can be found.
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }

        Object jreInfo = getJreInfoFromFileJarExplorer(classpathModuleDiscovererObject, agentJarUri);

        Object packages = getPackagesFromJreInfo(jreInfo);
        Object resources = getResourcesFromJreInfo(jreInfo);
        Object services = getServicesFromJreInfo(jreInfo);

        try {
            // Arguments are passed by position: the module name, packages, resources, two empty
            // sets and services, so the first declared constructor must take them in that order.
            return declaredConstructors[0].newInstance("wily.agent", packages, resources,
                    Collections.emptySet(), Collections.emptySet(), services);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    public Object getContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        // The argument of the first call that builds a strategy decides the cached object;
        // arguments given in later calls are ignored.
        if (cachedContainerOnlyLookupStrategyObject == null) {
            synchronized (INSTANCE) {
                if (cachedContainerOnlyLookupStrategyObject == null) {
                    // The second null check inside the lock stops two threads that passed the
                    // first check from both building a strategy.
                    cachedContainerOnlyLookupStrategyObject =
                            createContainerOnlyLookupStrategy(muleClassLoaderLookupPolicyObject);
                }
            }
        }

        return cachedContainerOnlyLookupStrategyObject;
    }

    private Object createContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        ClassLoader classLoader = muleClassLoaderLookupPolicyObject.getClass().getClassLoader();
        Class<?> containerOnlyLookupStrategyClazz = MuleGatewayReflectionUtil.createClass(classLoader
                , CONTAINER_ONLY_LOOKUP_STRATEGY);
        Constructor[] declaredConstructors = containerOnlyLookupStrategyClazz.getDeclaredConstructors();
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }

        try {
            // The strategy is built with the class loader of the lookup policy object.
            return declaredConstructors[0].newInstance(classLoader);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }

    }

    //FileJarExplorer

    private Object getPackagesFromJreInfo(Object fileJarExplorerObject) {
        // Takes the value that explore returned, not the explorer itself.
        return MuleGatewayReflectionUtil.getObjectFromMethod(fileJarExplorerObject, GET_PACKAGES);
    }

    private Object getResourcesFromJreInfo(Object fileJarExplorerObject) {
        return MuleGatewayReflectionUtil.getObjectFromMethod(fileJarExplorerObject, GET_RESOURCES);
    }

    private Object getServicesFromJreInfo(Object fileJarExplorerObject) {
        return MuleGatewayReflectionUtil.getObjectFromMethod(fileJarExplorerObject, GET_SERVICES);
    }

    //MuleClassLoaderLookupPolicy

    public Map<String, Object> getLookupStrategies(Object muleClassLoaderLookupPolicyObject) {
        // Reads the field directly rather than through a getter, and the raw cast to Map is not
        // checked against the key and value types.
        return (Map)MuleGatewayReflectionUtil.getObjectFromField(muleClassLoaderLookupPolicyObject
                , FLD_LOOKUP_STRATEGIES);
    }
}
