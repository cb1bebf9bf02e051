/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * parses a query string into a map of name to String[] values.
 */
package com.wily.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class TomcatUtil {
    private TomcatUtil() {
    }

    public static void parseParameters(Map map, String query, String encoding) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
            String[] old = (String[]) map.get(name);
            String[] values = new String[old == null ? 1 : old.length + 1];
            if (old != null) {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = value;
            map.put(name, values);
        }
    }
}
