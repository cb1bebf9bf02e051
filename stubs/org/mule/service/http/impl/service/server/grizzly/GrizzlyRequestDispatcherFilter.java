/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the Grizzly filter of Mule's HTTP service that turns a received request into Mule's request and
 * hands it to the listener.
 */
package org.mule.service.http.impl.service.server.grizzly;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.mule.service.http.api.domain.request.HttpRequestContext;

public class GrizzlyRequestDispatcherFilter {
    public HttpRequestContext handleRead(FilterChainContext ctx) {
        HttpContent content = ctx.getMessage();
        return new HttpRequestContext(new GrizzlyHttpRequestAdapter((HttpRequestPacket) content.getHttpHeader()));
    }
}
