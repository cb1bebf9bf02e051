package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.Mule4Example;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Starts the example's agent for a test class and reads what it recorded. */
final class Agents {
    /**
     * Lets test lambdas throw checked exceptions; unchecked turns a Step into a Runnable.
     */
    interface Step {
        void run() throws Exception;
    }

    private Agents() {
    }

    static Agent start(Class<?> testClass, String... profileOverrides) throws IOException {
        // One agent home per test class, keyed by simple name, so test classes do not share a
        // profile.
        return Mule4Example.startAgent(new File("target/test-agents/" + testClass.getSimpleName()), profileOverrides);
    }

    static long count(Agent agent, String metric) {
        Object counter = agent.IAgent_getDataAccumulatorFactory().get(metric);
        // A metric that was never recorded counts as 0, so before-and-after deltas work on the
        // first use.
        return counter == null ? 0 : ((DataAccumulatorFactory.IntervalCounter) counter).getCount();
    }

    static DataAccumulatorFactory.Average average(Agent agent, String metric) {
        // Returns null until the metric is first recorded.
        return (DataAccumulatorFactory.Average) agent.IAgent_getDataAccumulatorFactory().get(metric);
    }

    static Agent.Trace lastTrace(Agent agent) {
        List<Agent.Trace> traces = agent.getTraces();
        // Fails with IndexOutOfBoundsException when no trace was recorded.
        return traces.get(traces.size() - 1);
    }

    /** The last trace that holds the component. */
    static Agent.Trace lastTrace(Agent agent, String component) {
        List<Agent.Trace> traces = agent.getTraces();
        // Searches from the newest trace backwards and returns null when none holds the component.
        for (int i = traces.size() - 1; i >= 0; i--) {
            if (traces.get(i).components.contains(component)) {
                return traces.get(i);
            }
        }
        return null;
    }

    static long logLines(Agent agent, String text) {
        long lines = 0;
        for (String line : agent.IAgent_getModuleFeedback().getLines()) {
            lines += line.contains(text) ? 1 : 0;
        }
        return lines;
    }

    static Runnable unchecked(Step step) {
        return () -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
