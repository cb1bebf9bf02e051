/*
 * Stand-in for the Mule 4 API gateway policies (com.mulesoft, served by no registry reached here):
 * the result of the CORS policy's check: the response headers it decided on.
 */
package com.mulesoft.extension.policies;

import java.util.HashMap;
import java.util.Map;

public class CorsResult {
    private final Map<String, String> responseHeaders;

    public CorsResult(Map<String, String> responseHeaders) {
        this.responseHeaders = new HashMap<String, String>(responseHeaders);
    }

    public String get(String headerName) {
        return responseHeaders.get(headerName);
    }
}
