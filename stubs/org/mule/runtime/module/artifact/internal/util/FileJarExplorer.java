/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * reads a jar: the packages of its classes, its other resources and the services it declares in
 * META-INF/services (as "interface=implementation").
 */
package org.mule.runtime.module.artifact.internal.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileJarExplorer {
    private static final String SERVICES = "META-INF/services/";

    public JarInfo explore(URI jarUri) throws IOException {
        Set<String> packages = new TreeSet<String>();
        Set<String> resources = new TreeSet<String>();
        List<String> services = new ArrayList<String>();
        JarFile jar = new JarFile(new File(jarUri));
        try {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.endsWith(".class")) {
                    int slash = name.lastIndexOf('/');
                    packages.add(slash < 0 ? "" : name.substring(0, slash).replace('/', '.'));
                } else if (name.startsWith(SERVICES)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry), "UTF-8"));
                    try {
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                                services.add(name.substring(SERVICES.length()) + "=" + line.trim());
                            }
                        }
                    } finally {
                        reader.close();
                    }
                } else {
                    resources.add(name);
                }
            }
        } finally {
            jar.close();
        }
        return new JarInfo(packages, resources, services);
    }

    public static class JarInfo {
        private final Set<String> packages;
        private final Set<String> resources;
        private final List<String> services;

        JarInfo(Set<String> packages, Set<String> resources, List<String> services) {
            this.packages = packages;
            this.resources = resources;
            this.services = services;
        }

        public Set<String> getPackages() {
            return packages;
        }

        public Set<String> getResources() {
            return resources;
        }

        public List<String> getServices() {
            return services;
        }
    }
}
