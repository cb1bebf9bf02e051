/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the handler with which Mule's HTTP client receives the response of an outbound request.
 */
package org.mule.service.http.impl.service.client;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

public class ResponseAsyncHandler extends AsyncCompletionHandler<Response> {
    @Override
    public Response onCompleted(Response response) {
        return response;
    }
}
