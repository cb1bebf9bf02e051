/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * discovers the modules of the container.
 */
package org.mule.runtime.container.internal;

import org.mule.runtime.container.api.MuleModule;

import java.util.ArrayList;
import java.util.List;

public class ClasspathModuleDiscoverer {
    private final List<MuleModule> containerModules;

    public ClasspathModuleDiscoverer(List<MuleModule> containerModules) {
        this.containerModules = containerModules;
    }

    public List<MuleModule> discover() {
        return new ArrayList<MuleModule>(containerModules);
    }
}
