/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the class loader of a Mule application; the flows of the application run with it as the thread's
 * context class loader.
 */
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;

public class MuleApplicationClassLoader extends MuleDeployableArtifactClassLoader {
    public MuleApplicationClassLoader(String artifactId, URL[] urls, ClassLoader parent, String... ownedPackages) {
        super(artifactId, urls, parent, ownedPackages);
    }
}
