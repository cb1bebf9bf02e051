/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * a module of the container: the packages, resources and services it exports.
 */
package org.mule.runtime.container.api;

import java.util.List;
import java.util.Set;

public class MuleModule {
    private final String name;
    private final Set<String> exportedPackages;
    private final Set<String> exportedPaths;
    private final Set<String> privilegedExportedPackages;
    private final Set<String> privilegedArtifacts;
    private final List<String> exportedServices;

    public MuleModule(String name, Set<String> exportedPackages, Set<String> exportedPaths,
            Set<String> privilegedExportedPackages, Set<String> privilegedArtifacts, List<String> exportedServices) {
        this.name = name;
        this.exportedPackages = exportedPackages;
        this.exportedPaths = exportedPaths;
        this.privilegedExportedPackages = privilegedExportedPackages;
        this.privilegedArtifacts = privilegedArtifacts;
        this.exportedServices = exportedServices;
    }

    public String getName() {
        return name;
    }

    public Set<String> getExportedPackages() {
        return exportedPackages;
    }

    public Set<String> getExportedPaths() {
        return exportedPaths;
    }

    public List<String> getExportedServices() {
        return exportedServices;
    }

    @Override
    public String toString() {
        return "MuleModule{" + name + ", packages=" + exportedPackages + ", resources=" + exportedPaths
                + ", services=" + exportedServices + "}";
    }
}
