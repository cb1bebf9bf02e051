/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * names a backend from the URI its resolver reads: fills {protocol}, {host}, {port} (the scheme's
 * default port, 80 or 443, when the URI gives none) and {path}
 * (the path without its leading '/') and records the backend's type in the trace.
 */
package com.wily.introscope.agent.trace.backend.http.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.util.StringUtils;

import java.net.URI;

public abstract class BaseURINameFormatter implements INameFormatter {
    private final IAgent agent;

    public BaseURINameFormatter(IAgent agent) {
        this.agent = agent;
    }

    protected abstract HttpDataResolver getURIResolver();

    public abstract String getType(InvocationData invocationData);

    public String INameFormatter_format(String template, InvocationData invocationData) {
        URI uri = getURIResolver().getUri(agent, invocationData);
        if (uri == null) {
            return template;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = StringUtils.replace(template, "{protocol}", uri.getScheme());
        name = StringUtils.replace(name, "{host}", uri.getHost());
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        name = StringUtils.replace(name, "{port}", String.valueOf(port));
        name = StringUtils.replace(name, "{path}", path.startsWith("/") ? path.substring(1) : path);
        invocationData.getTraceParameters().put("Backend Type", getType(invocationData));
        return name;
    }
}
