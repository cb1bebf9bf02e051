/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * an HTTP message's headers.
 */
package org.mule.service.http.api.domain.message.response;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseMessageWithHeaders {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Map<String, String> getHeaders() {
        return headers;
    }
}
