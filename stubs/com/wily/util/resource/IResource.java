/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a configuration resource of the agent (its profile file).
 */
package com.wily.util.resource;

public interface IResource {
    String IResource_getLocation();
}
