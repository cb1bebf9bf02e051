/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * a received HTTP request with its context, as handed to the listener.
 */
package org.mule.service.http.api.domain.request;

public class HttpRequestContext {
    private final Object request;

    public HttpRequestContext(Object request) {
        this.request = request;
    }

    public Object getRequest() {
        return request;
    }
}
