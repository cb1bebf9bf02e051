package com.ca.apm.agent.extension.mule4.example;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.ITracer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directives of the extension, as the agent's directive files would give them: the tracer class, the
 * metric-name template, the name formatter and the tracer parameters.
 */
public final class Directives {
    private static final String MULE4 = "com.ca.apm.agent.extension.mule4.";
    private static final String PROCESS_NAME_FORMATTER = MULE4 + "esb.formatter.ProcessNameFormatter";
    private static final String REQUEST_NAME_FORMATTER = MULE4 + "nameformatter.MuleHttpRequestNameFormatter";
    private static final String CLIENT_NAME_FORMATTER = MULE4 + "nameformatter.MuleHttpClientNameFormatter";
    private static final String POLICY_NAME_FORMATTER = MULE4 + "gateway.nameformatter.MulePolicyNameFormatter";
    private static final String FRONTEND = "Frontends|Apps|{flowName}|URLs|{URL}";
    private static final String PROCESS = "Mule|Flow|{flowName}|Processes|{processName}";
    private static final String POLICY = "Mule|Flow|{flowName}|Policies|{policyName}";

    /** name, tracer class, metric-name template, name formatter class, parameters (name=value,...). */
    static final String[][] TABLE = {
            {"Bootstrap", MULE4 + "tracer.Mule4BootstrapTracer", "Mule|Bootstrap", null, ""},
            {"AsyncFrontendCorrelation", MULE4 + "tracer.MuleAsyncFrontendCorrelationTracer", "Mule|Async Frontend Correlation", null, ""},
            {"AsyncThreadFragmentCorrelation", MULE4 + "tracer.MuleAsyncThreadFragmentCorrelationTracer", "Mule|Async Thread Fragment", null, ""},
            {"FlowStart", MULE4 + "esb.tracer.FlowStartTracer", "Mule|Flow|{flowName}", PROCESS_NAME_FORMATTER, ""},
            {"FlowEnd", MULE4 + "esb.tracer.FlowEndTracer", null, null, ""},
            {"Executor", MULE4 + "esb.tracer.ExecutorTracer", PROCESS, PROCESS_NAME_FORMATTER, ""},
            {"Process", MULE4 + "esb.tracer.ProcessTracer", PROCESS, PROCESS_NAME_FORMATTER, ""},
            {"Policy", MULE4 + "esb.tracer.PolicyTracer", PROCESS, PROCESS_NAME_FORMATTER, ""},
            {"PagingProducer", MULE4 + "esb.tracer.PagingProducerTracer", "Mule|Flow|{flowName}|Paging", PROCESS_NAME_FORMATTER, ""},
            {"ProcessError", MULE4 + "esb.tracer.ProcessErrorTracer", PROCESS, PROCESS_NAME_FORMATTER, ""},
            {"HttpFrontend", MULE4 + "tracer.MuleHttpRequestFrontendTracer", FRONTEND, REQUEST_NAME_FORMATTER, ""},
            {"GrizzlyFrontend", MULE4 + "tracer.MuleGrizzlyHttpFrontendTracer", FRONTEND, REQUEST_NAME_FORMATTER, "userid.header.parameter=x-user"},
            {"HttpResponse", MULE4 + "tracer.MuleHttpResponseTracer", "Apps|{flowName}|URLs|{URL}", REQUEST_NAME_FORMATTER, ""},
            {"AsyncFrontendStart", MULE4 + "tracer.MuleHttpRequestAsyncFrontendStartTracer", FRONTEND, REQUEST_NAME_FORMATTER, "userid.header.parameter=x-user"},
            {"AsyncFrontendEnd", MULE4 + "tracer.MuleHttpRequestAsyncFrontendEndTracer", null, null, "add_response_cor_id=true"},
            {"GrizzlyRequestCorrelation", MULE4 + "tracer.MuleGrizzlyRequestCorrelationTracer", null, null, ""},
            {"CodecFilterCorrelation", MULE4 + "tracer.MuleGrizzlyHttpCodecFilterCorrelationTracer", null, null, ""},
            {"BackendStart", MULE4 + "tracer.MuleHttpAsyncBackendStartTracer", "Backends|WebService at {protocol}_//{host}_{port}", CLIENT_NAME_FORMATTER, ""},
            {"BackendEnd", MULE4 + "tracer.MuleHttpAsyncBackendEndTracer", "Backends|Mule Grizzly HTTP Client", null, ""},
            {"CalledBackendUrl", MULE4 + "tracer.MuleHttpCalledBackendUrlTracer", null, null, ""},
            {"ResponseTimeout", MULE4 + "gateway.tracer.MuleApiGatewayResponseTimeoutTracer", POLICY, POLICY_NAME_FORMATTER, ""},
            {"PolicyViolation", MULE4 + "gateway.tracer.MuleGatewayPolicyViolationTracer", POLICY, POLICY_NAME_FORMATTER, ""},
            {"ApiTracking", MULE4 + "gateway.tracer.MuleApiTrackingTracer", null, null, ""},
            {"PolicyCors", MULE4 + "gateway.tracer.MulePolicyCorsTracer", POLICY, POLICY_NAME_FORMATTER, ""},
            {"PolicyRateLimit", MULE4 + "gateway.tracer.MulePolicyRateLimitTracer", POLICY, POLICY_NAME_FORMATTER, ""},
            {"Debug", MULE4 + "gateway.tracer.TestDebugTracer", null, null, ""},
            {"LookupPolicyUpdate", MULE4 + "tracer.MuleClassLoaderLookupPolicyUpdateTracer", null, null, ""},
            {"ModulePathUpdate", MULE4 + "tracer.MuleModulePathUpdateTracer", null, null, ""},
    };

    private Directives() {
    }

    /** Creates the tracer of every directive, by name. */
    public static Map<String, ITracer> createAll(Agent agent) throws ReflectiveOperationException {
        Map<String, ITracer> tracers = new LinkedHashMap<String, ITracer>();
        for (String[] directive : TABLE) {
            tracers.put(directive[0], create(agent, directive[0]));
        }
        return tracers;
    }

    /** Creates the tracer of one directive; {@code parameters} ("name=value") replace the directive's own. */
    public static ITracer create(Agent agent, String name, String... parameters) throws ReflectiveOperationException {
        for (String[] directive : TABLE) {
            if (directive[0].equals(name)) {
                Map<String, String> attributes = new HashMap<String, String>();
                for (String parameter : parameters.length > 0 ? parameters : directive[4].split(",")) {
                    if (!parameter.isEmpty()) {
                        attributes.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
                    }
                }
                return agent.createTracer(directive[1], directive[2], directive[3], attributes);
            }
        }
        throw new IllegalArgumentException("No directive " + name);
    }
}
