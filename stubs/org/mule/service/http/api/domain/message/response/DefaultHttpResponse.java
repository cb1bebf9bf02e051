/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the HTTP response of a flow.
 */
package org.mule.service.http.api.domain.message.response;

public class DefaultHttpResponse extends BaseHttpMessage {
    private final int statusCode;
    private final String reasonPhrase;

    public DefaultHttpResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
