/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * a Mule HTTP message backed by the Grizzly request packet.
 */
package org.mule.service.http.impl.service.server.grizzly;

import org.glassfish.grizzly.http.HttpRequestPacket;

public abstract class GrizzlyHttpMessage {
    protected final HttpRequestPacket requestPacket;

    protected GrizzlyHttpMessage(HttpRequestPacket requestPacket) {
        this.requestPacket = requestPacket;
    }
}
