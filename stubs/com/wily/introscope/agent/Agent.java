/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry): the agent in plain
 * form. It loads its profile, creates tracers and name formatters as directives name them, and runs the
 * tracers of one traced call as the agent would: a tracer whose factory is shut off is skipped; the
 * others start in order, the traced method runs (its return value or thrown exception is kept), the
 * finish time is stamped, the tracers finish in reverse order, and the invocation's parameter callback
 * is asked for the trace parameters. The trace of the call is kept.
 */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.ITracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.StringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.ModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Agent implements IAgent {
    private static final Module MODULE = new Module("Agent");

    private final IndexedProperties profile = new IndexedProperties();
    private final ModuleFeedbackChannel feedback = new ModuleFeedbackChannel(profile);
    private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();
    private final IGuaranteedCounter guaranteedCounter = new IGuaranteedCounter.Counter();
    private final ConfigurationManager configurationManager = new ConfigurationManager(profile);
    private final StringLocalizer stringLocalizer = new StringLocalizer();
    private final List<Trace> traces = new ArrayList<Trace>();
    private final String profilePath;

    public Agent(File profileFile) throws IOException {
        profilePath = profileFile.getAbsolutePath();
        InputStream in = new FileInputStream(profileFile);
        try {
            profile.load(in);
        } finally {
            in.close();
        }
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return profile;
    }

    public ModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return dataAccumulatorFactory;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        return guaranteedCounter;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public StringLocalizer IAgent_getStringLocalizer() {
        return stringLocalizer;
    }

    public IResource IAgent_getConfigurationResource() {
        return new IResource() {
            public String IResource_getLocation() {
                return profilePath;
            }
        };
    }

    public List<Trace> getTraces() {
        return traces;
    }

    /**
     * Creates the tracer of a directive: the name formatter class (if any) with (IAgent), the tracer class with
     * (IAgent, AttributeListing, ProbeIdentification, Object).
     */
    public ITracer createTracer(String tracerClass, String metricNameTemplate, String nameFormatterClass,
            Map<String, String> parameters) throws ReflectiveOperationException {
        INameFormatter formatter = nameFormatterClass == null ? null : (INameFormatter) Class.forName(nameFormatterClass)
                .getConstructor(IAgent.class).newInstance(this);
        return (ITracer) Class.forName(tracerClass)
                .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                .newInstance(this, new AttributeListing(parameters),
                        new ProbeIdentification(metricNameTemplate, formatter), null);
    }

    /** Runs the tracers on one call of a traced method; {@code method} is that method's body (may be null). */
    public Trace invoke(InvocationData invocationData, Callable<?> method, ITracer... tracers) {
        boolean[] running = new boolean[tracers.length];
        for (int i = 0; i < tracers.length; i++) {
            running[i] = !(tracers[i] instanceof ITracerFactory) || !((ITracerFactory) tracers[i]).ITracerFactory_isShutoff();
            if (running[i]) {
                try {
                    tracers[i].ITracer_startTrace(i, invocationData);
                } catch (RuntimeException e) {
                    feedback.error(MODULE, tracers[i].getClass().getSimpleName() + " failed to start: " + e);
                }
            }
        }
        if (method != null) {
            try {
                invocationData.setInvocationReturnValue(method.call());
            } catch (Exception e) {
                invocationData.IParameterizedMethodTracer_setThrownException(e);
            }
        }
        invocationData.storeWallClockFinishTime();
        for (int i = tracers.length - 1; i >= 0; i--) {
            if (running[i]) {
                try {
                    tracers[i].ITracer_finishTrace(i, invocationData);
                } catch (RuntimeException e) {
                    feedback.error(MODULE, tracers[i].getClass().getSimpleName() + " failed to finish: " + e);
                }
            }
        }
        Map<String, Object> parameters = new LinkedHashMap<String, Object>(invocationData.getTraceParameters());
        IInvocationDataParameterCallback callback = invocationData.getParameterCallback();
        if (callback != null) {
            callback.IInvocationDataParameterCallback_addParameters(invocationData, parameters);
        }
        List<String> components = new ArrayList<String>();
        for (int i = 0; i < tracers.length; i++) {
            if (invocationData.getComponentNameAt(i) != null) {
                components.add(invocationData.getComponentNameAt(i));
            }
        }
        Trace trace = new Trace(components, parameters);
        traces.add(trace);
        return trace;
    }

    /** What the agent recorded for one traced call: the components named and the trace parameters. */
    public static class Trace {
        public final List<String> components;
        public final Map<String, Object> parameters;

        Trace(List<String> components, Map<String, Object> parameters) {
            this.components = components;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return "components=" + components + " parameters=" + parameters;
        }
    }
}
