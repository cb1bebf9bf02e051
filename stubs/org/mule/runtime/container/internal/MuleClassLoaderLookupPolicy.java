/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * decides, per package, where an artifact's class loader looks classes up.
 */
package org.mule.runtime.container.internal;

import java.util.HashMap;
import java.util.Map;

public class MuleClassLoaderLookupPolicy {
    private final Map<String, Object> lookupStrategies = new HashMap<String, Object>();

    /** The strategy for the package, or null when the artifact looks it up itself. */
    public Object getPackageLookupStrategy(String packageName) {
        return lookupStrategies.get(packageName);
    }
}
