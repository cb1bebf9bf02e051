/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the HTTP listener source of the HTTP connector; it receives the requests of an application's flow.
 */
package org.mule.extension.http.internal.listener;

public class HttpListener {
    private final String path;

    public HttpListener(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
