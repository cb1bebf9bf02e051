/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * called when the flow's response to a request is ready; keeps the listener and the request it answers.
 */
package org.mule.service.http.impl.service.server.grizzly;

public class HttpResponseReadyCallback {
    private final Object val$requestHandler;
    private final GrizzlyHttpRequestAdapter val$httpRequest;

    public HttpResponseReadyCallback(Object requestHandler, GrizzlyHttpRequestAdapter httpRequest) {
        this.val$requestHandler = requestHandler;
        this.val$httpRequest = httpRequest;
    }
}
