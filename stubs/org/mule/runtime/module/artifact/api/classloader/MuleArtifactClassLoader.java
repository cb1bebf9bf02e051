/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the class loader of a Mule artifact (application, plugin, policy, service). It loads the classes of
 * the packages it owns itself from its URLs, everything else through its parent, so that an object of
 * an owned class answers the artifact through getClass().getClassLoader().
 */
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class MuleArtifactClassLoader extends URLClassLoader {
    private final String artifactId;
    private final String[] ownedPackages;

    public MuleArtifactClassLoader(String artifactId, URL[] urls, ClassLoader parent, String... ownedPackages) {
        super(urls, parent);
        this.artifactId = artifactId;
        this.ownedPackages = ownedPackages;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * Owned packages load child-first and others parent-first; Mule instead decides per package
     * through its lookup policy.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && owns(name)) {
                loaded = findClass(name);
            }
            if (loaded == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private boolean owns(String className) {
        for (String ownedPackage : ownedPackages) {
            if (className.startsWith(ownedPackage + ".")) {
                return true;
            }
        }
        return false;
    }
}
