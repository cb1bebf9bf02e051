/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * the HTTP request that Mule's HTTP service hands a listener, read from the Grizzly request packet.
 */
package org.mule.service.http.impl.service.server.grizzly;

import org.glassfish.grizzly.http.HttpRequestPacket;

import java.net.URI;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class GrizzlyHttpRequestAdapter extends GrizzlyHttpMessage {

    public GrizzlyHttpRequestAdapter(HttpRequestPacket requestPacket) {
        super(requestPacket);
    }

    public String getPath() {
        return requestPacket.getRequestURI();
    }

    public URI getUri() {
        String query = requestPacket.getQueryString();
        return URI.create(getPath() + (query == null ? "" : "?" + query));
    }

    public Collection<String> getHeaderNames() {
        Collection<String> names = new ArrayList<String>();
        for (String name : requestPacket.getHeaders().names()) {
            names.add(name.toLowerCase());
        }
        return names;
    }

    public String getHeaderValue(String name) {
        return requestPacket.getHeader(name);
    }

    public Map<String, String> getQueryParams() throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = requestPacket.getQueryString();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
