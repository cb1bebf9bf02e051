/*
 * Static helpers for a Mule 4 agent extension. They read and write flow variables by reflecting
 * through a processing template's completionHandler and context fields, and decide whether an
 * intercepted executor call should be skipped. They also record per-flow metrics through a
 * DataAccumulatorFactory and resolve a flow name from the async frontend path or, failing that,
 * from the context class loader's artifact. Every metric name is flowPath, a separator and a
 * metric suffix, so paired calls must pass the same flowPath. All methods share the feedback
 * channel fetched once in the static initializer.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MuleUtility {

    /**
     * Maps a simple class name to regexes of method names whose executor calls are skipped; it is
     * filled only in the static initializer and read only by isToBeSkipped.
     */
    private static final Map<String, Set<String>> classToMethodToBeSkipped = new HashMap<String, Set<String>>();

    /**
     * Used by logWarn and logDebug and passed to each reflective call; it stays null if the agent
     * is not available when the class loads.
     */
    private static IModuleFeedbackChannel iModuleFeedbackChannel;

    public static final String MULE_VERSION = "introscope.agent.mule.version";
    public static final String MULE_VERSION_VALUE = "4";

    private MuleUtility() {

    }

    static {
        try {
            // The AgentNotAvailableException is swallowed, so class loading succeeds even without
            // an agent.
            iModuleFeedbackChannel = AgentShim.getAgent().IAgent_getModuleFeedback();
        } catch (AgentNotAvailableException e) {

        }
        Set<String> methodsTobeSkipped = new HashSet<String>();
        // The regex ".*" matches any method name, so every method of HttpListener is skipped.
        methodsTobeSkipped.add(".*");
        classToMethodToBeSkipped.put("HttpListener", methodsTobeSkipped);

    }

    /**
     * Walks template.completionHandler.context by field name and calls addVariable(key, value) on
     * that context. A missing field or method surfaces to the caller as one of the declared
     * exceptions. getVariableValueFromModuleFlowProcessingTemplate reads the value back through
     * the same path.
     */
    public static void injectVariableIntoMessageProcessTemplate(
            Object moduleFlowProcessingTemplate, Object value, String key)
            throws NoSuchFieldException, ReflectionLookupException,
            IllegalAccessException, InvocationTargetException {
        Object completionHandler = ReflectionUtils.getFieldValueFromClass(
                moduleFlowProcessingTemplate,
                moduleFlowProcessingTemplate.getClass(), "completionHandler",
                false);

        Object context = ReflectionUtils.getFieldValueFromClass(
                completionHandler, completionHandler.getClass(), "context",
                false);

        ReflectionUtils.invokeMethodOnObject(context, "addVariable",
                new String[] { String.class.getName(), Object.class.getName() },
                new Object[] { key, value }, false, iModuleFeedbackChannel);

    }

    /**
     * Follows the same completionHandler then context path as
     * injectVariableIntoMessageProcessTemplate, but calls getVariable(key) instead.
     */
    public static Object getVariableValueFromModuleFlowProcessingTemplate(
            Object messageProcessTemplate, String key)
            throws NoSuchFieldException, ReflectionLookupException,
            IllegalAccessException, InvocationTargetException {
        Object completionHandler = ReflectionUtils.getFieldValueFromClass(
                messageProcessTemplate, messageProcessTemplate.getClass(),
                "completionHandler", false);
        Object context = ReflectionUtils.getFieldValueFromClass(
                completionHandler, completionHandler.getClass(), "context",
                false);

        Object optionalContextObject = ReflectionUtils.invokeMethodOnObject(
                context, "getVariable",
                new String[] { String.class.getName() }, new Object[] { key },
                false, iModuleFeedbackChannel);
        // getVariable returns a wrapper object, so the stored value is read from its field named
        // by MuleConstants.VALUE rather than returned directly.
        return ReflectionUtils.getFieldValueFromClass(optionalContextObject,
                optionalContextObject.getClass(), MuleConstants.VALUE, false);
    }

    /**
     * Returns true when the invocation should not be traced. Only executors whose class name
     * contains ReflectiveMethodComponentExecutor are inspected, and every other executor returns
     * false. A null method or clazz, or any caught reflection exception, returns true.
     */
    public static boolean isToBeSkipped(InvocationData data) {
        Object executor = data.getInvocationObject();

        try {

            if (executor.getClass().getName()
                    .contains("ReflectiveMethodComponentExecutor")) {
                Object method = ReflectionUtils.getFieldValueFromClass(executor,
                        executor.getClass(), "method", false);
                if (method == null) {
                    logDebug("method as null for ReflectiveMethodComponentExecutor when trying to get processname");
                    return true;
                }
                Object clazz = ReflectionUtils.getFieldValueFromClass(method,
                        method.getClass(), "clazz", false);
                if (clazz == null) {
                    return true;
                }
                // Keeps only the simple class name; for example, "a.b.HttpListener" splits into
                // [a, b, HttpListener] and yields "HttpListener".
                String[] components = ((Class<?>) clazz).getName().split(
                "\\.");
                String className = components[components.length - 1];

                String methodName = ReflectionUtils.invokeMethodOnObject(
                        method, "getName", false, iModuleFeedbackChannel)
                        .toString();

                // A class absent from the map is never skipped. For HttpListener, any method name
                // matches ".*" and the method returns true.
                if (classToMethodToBeSkipped.containsKey(className)) {
                    Set<String> methods = classToMethodToBeSkipped
                            .get(className);
                    for (String methodRegex : methods) {
                        // String.matches needs the whole method name to match the regex, not just
                        // a substring.
                        if (methodName.matches(methodRegex)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }

            }
            return false;
        } catch (NoSuchFieldException e) {
            logDebug("NoSuchFieldException while fetching processName");
        } catch (ReflectionLookupException e) {
            logDebug("ReflectionLookupException while fetching processName");
        } catch (IllegalAccessException e) {
            logDebug("IllegalAccessException while fetching processName");
        } catch (InvocationTargetException e) {
            logDebug("InvocationTargetException while fetching processName");
        }

        // Reached only after one of the reflection exceptions above has been caught and logged.
        return true;

    }

    public static void updateAverageResponseTime(
            InvocationData invocationData, ContextObject contextObject,
            DataAccumulatorFactory factory, String flowPath) {
        // Despite its name, this is a single call's duration: the wall-clock finish minus the
        // start time saved in the context object. For a start of 1000 and a finish of 1250, the
        // data point is 250, and the accumulator does the averaging.
        long avgResponseTime = invocationData.getWallClockFinishTime()
                - contextObject.getStartTime();

            // The accumulator is looked up by name each call, as flowPath + METRIC_SEPARATOR +
            // AVERAGE_RESPONSE_TIME_MS.
            ILongAggregatingDataAccumulator aveResTimeAccumulator = 
                    factory.safeGetLongAverageDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.AVERAGE_RESPONSE_TIME_MS);
            aveResTimeAccumulator
                    .ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
        
    }

    public static void incrementReponsesPerInterval(String flowPath,
            DataAccumulatorFactory factory) {
            ILongIntervalCounterDataAccumulator resPerIntAccumulator = 
                    factory.safeGetLongIntervalCounterDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.RESPONSES_PER_INTERVAL);
            // A shut-off accumulator is left untouched and no incident is counted.
            if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
                resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        
    }
    
    /**
     * Uses the same metric name as incrementErrorsPerInterval but records a data point of 0
     * instead of adding an incident.
     */
    public static void projectErrorsPerInterval(String flowPath,
            DataAccumulatorFactory factory) {
            ILongIntervalCounterDataAccumulator resPerIntAccumulator = 
                    factory.safeGetLongIntervalCounterDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.ERRORS_PER_INTERVAL);
            if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
                resPerIntAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(0L);
            }
    }

    public static void incrementErrorsPerInterval(String flowPath,
            DataAccumulatorFactory factory) {
            ILongIntervalCounterDataAccumulator resPerIntAccumulator = 
                    factory.safeGetLongIntervalCounterDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.ERRORS_PER_INTERVAL);
            // Same shut-off guard as the responses counter; one call adds exactly one error
            // incident.
            if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
                resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
    }

    /**
     * Increment and decrement must be paired with the same flowPath to keep the fluctuating count
     * balanced. Unlike the interval counters, this accumulator is null-checked rather than tested
     * for shut-off.
     */
    public static void incrementConcurrentInvocationCounter(String flowPath,
            DataAccumulatorFactory factory) {
            IIntegerFluctuatingCounterDataAccumulator ciCounter = factory
                    .safeGetIntegerFluctuatingCounterDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.CONCURRENT_INVOCATIONS);
            if (ciCounter != null) {
                ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
            }
        
    }

    /**
     * Lowers the same CONCURRENT_INVOCATIONS counter that incrementConcurrentInvocationCounter
     * raises; it is skipped when the factory returns null.
     */
    public static void decrementConcurrentInvocationCounter(String flowPath,
            DataAccumulatorFactory factory) {
            IIntegerFluctuatingCounterDataAccumulator ciCounter = factory
                    .safeGetIntegerFluctuatingCounterDataAccumulator(flowPath
                            + MuleConstants.METRIC_SEPARATOR
                            + MuleConstants.CONCURRENT_INVOCATIONS);
            if (ciCounter != null) {
                ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
            }
    }

    /**
     * Warnings are sent unconditionally; logDebug sends at info level and only when debug is
     * enabled on the channel.
     */
    public static void logWarn(String message) {
        iModuleFeedbackChannel.warn(MuleConstants.MODULE, message);
    }

    public static void logDebug(String message) {
        if (iModuleFeedbackChannel.isDebugEnabled()) {
            iModuleFeedbackChannel.info(MuleConstants.MODULE, message);
        }
    }

    /**
     * Returns the componentName of the async frontend cached for this invocation, or null if there
     * is no async stack or no cached frontend. The asyncStack argument is only null-checked,
     * because the lookup itself is static and keyed by invocationData.
     */
    public static String getMuleFrontendMetricPath(
            AsyncVirtualStack asyncStack, InvocationData invocationData) {
        if (asyncStack == null) {
            return null;
        }
        
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack
                .getAsyncFrontendInfoFromTransactionCache(invocationData);
        
        if (frontendInfo == null) {
            return null;
        }
        return frontendInfo.componentName;
    }
    
    /**
     * Tries the flow name parsed from the frontend metric path first, and uses the
     * context-class-loader lookup only when that yields null.
     */
    public static String getMuleFlowName(AsyncVirtualStack asyncStack , InvocationData invocationData) {
        String muleFrontendMetricPath = MuleUtility.getMuleFrontendMetricPath(asyncStack, invocationData);
        String flowName = getFlowName(muleFrontendMetricPath);
        
        if(flowName == null) {
            /*
             * No flow name from the frontend path, so take it from the
             * application that owns the thread's context class loader
             */
            ClassLoader ctxCL = Thread.currentThread().getContextClassLoader();
            try {
                // getArtifactId is called reflectively on the thread's context class loader, and
                // its result is cast to String to look up the application's data. A failed lookup
                // is logged and leaves flowName null.
                Object artifactId =  ReflectionUtils.invokeMethodOnObject(ctxCL, "getArtifactId", true, iModuleFeedbackChannel);
                flowName = MuleExtractData.getMuleAppData((String)artifactId).getFlowName();
            } catch (IllegalAccessException e) {
                MuleUtility.logDebug("IllegalAccessException when trying to retrieve flowname from threadcontext");
            } catch (InvocationTargetException e) {
                MuleUtility.logDebug("InvocationTargetException when trying to retrieve flowname from threadcontext");
            } catch (ReflectionLookupException e) {
                MuleUtility.logDebug("ReflectionLookupException when trying to retrieve flowname from threadcontext");
            }
        }
        return flowName;
    }

    /**
     * Splits the frontend path on METRIC_SPLITTER and returns the third token. For example, a path
     * that splits into [a, b, orders, c] returns "orders", while a path with three or fewer tokens
     * returns null.
     */
    public static String getFlowName(String frontEndMetricPath) {
        if (frontEndMetricPath == null) {
            logDebug("flowname is null, threadname is "
                    + Thread.currentThread().getName());
            return null;
        }
        String[] tokens = frontEndMetricPath.split(MuleConstants.METRIC_SPLITTER);
        // With fewer than three tokens there is no index 2, so the method logs the current
        // thread's name and returns null.
        if (tokens == null || tokens.length <= 2) {
            logDebug("flowname is null, threadname is "
                    + Thread.currentThread().getName());
            return null;
        }
        return tokens[2];

    }
}
