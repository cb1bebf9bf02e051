/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * looks a package's classes up in the container class loader only.
 */
package org.mule.runtime.container.internal;

public class ContainerOnlyLookupStrategy {
    private final ClassLoader containerClassLoader;

    public ContainerOnlyLookupStrategy(ClassLoader containerClassLoader) {
        this.containerClassLoader = containerClassLoader;
    }
}
