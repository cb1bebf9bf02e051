/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the class loader of a deployable artifact (an application or a domain).
 */
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;

public class MuleDeployableArtifactClassLoader extends MuleArtifactClassLoader {
    public MuleDeployableArtifactClassLoader(String artifactId, URL[] urls, ClassLoader parent, String... ownedPackages) {
        super(artifactId, urls, parent, ownedPackages);
    }
}
