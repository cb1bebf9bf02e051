package com.ca.apm.agent.extension.mule4.gateway.util;

import static com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants.MODULE;

import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflection helpers having various overloaded variants of
 * getObjectFromMethod and getObjectFromField methods.
 */
public class MuleGatewayReflectionUtil {

    /**
     * Each template takes two values: the helper's name and then the member name. For example,
     * "getObjectFromMethod - IllegalAccessException while fetching method getName".
     */
    private static final String ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD = "%s - IllegalAccessException while fetching method %s";
    private static final String INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD = "%s - InvocationTargetException while fetching method %s";
    private static final String REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD = "%s - ReflectionLookupException while fetching method %s";
    private static final String ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD = "%s - IllegalAccessException while fetching field %s";
    private static final String NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD = "%s - NoSuchFieldException while fetching field %s";
    private static final String REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD = "%s - ReflectionLookupException while fetching field %s";

    /**
     * These names fill the first placeholder of the templates above, so a log line shows which
     * helper failed.
     */
    private static final String GET_OBJECT_FROM_SC_METHOD = "getObjectFromSCMethod";
    private static final String GET_OBJECT_FROM_METHOD = "getObjectFromMethod";
    private static final String GET_OBJECT_FROM_FIELD = "getObjectFromField";

    private MuleGatewayReflectionUtil() {
        // Default constructor should not be allowed in a utilities class
        throw new IllegalArgumentException("Object can not be created");
    }

    /**
     * Shared zero-length parameter-type array for the zero-argument lookup in the clazz-based
     * getObjectFromMethod.
     */
    private static final String[] EMPTY_PARAMS = new String[0];

    /**
     * Gets the object returned by the method {@code methodName} invoked
     * on the given {@code object}.
     *
     * @param object The object on which the method should be invoked
     * @param methodName The name of the method to invoke.
     * @return The returned object.
     */
    public static Object getObjectFromSCMethod(Object object, String methodName) {
        // The String overload of isNull is chosen for methodName, so an empty name returns null
        // the same way a null name does, and nothing is logged.
        if ((isNull(object)) || (isNull(methodName))) {
            return null;
        }
        // Fetched before the try block so that every catch branch can report through the same
        // channel.
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // This differs from getObjectFromMethod only in passing true as the flag argument.
            return ReflectionUtils.invokeMethodOnObject(object, methodName, true, moduleFeedback);
        }
        catch (IllegalAccessException e) {
            // Only the exception type and member name are logged; the cause and its stack trace
            // are not. Unchecked exceptions are not caught here and reach the caller.
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        catch (InvocationTargetException e) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        // Null is returned both after a logged failure and when the invoked method itself returns
        // null, so callers cannot tell the two apart.
        return null;
    }

    /**
     * Gets the object returned by the method {@code methodName} invoked
     * on the given {@code object}.
     *
     * @param object The object on which the method should be invoked
     * @param methodName The name of the method to invoke.
     * @param paramTypes The parameter types of the method.
     * @param paramValues The method parameters.
     * @return The returned object.
     */
    public static Object getObjectFromSCMethod(Object object, String methodName, String[] paramTypes, Object[] paramValues) {
        if ((isNull(object)) || (isNull(methodName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // The parameter arrays are passed through unchecked. Only object and methodName are
            // checked for null or empty.
            return ReflectionUtils.invokeMethodOnObject(object, methodName, paramTypes, paramValues, true, moduleFeedback);
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        catch (InvocationTargetException e) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }
        return null;
    }

    /**
     * Gets the object returned by the method {@code methodName} invoked
     * on the given {@code object}.
     *
     * @param object The object on which the method should be invoked
     * @param methodName The name of the method to invoke.
     * @return The returned object.
     */
    public static Object getObjectFromMethod(Object object, String methodName) {
        if ((isNull(object)) || (isNull(methodName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // Passes false for the flag, where the SC variants pass true.
            return ReflectionUtils.invokeMethodOnObject(object, methodName, false, moduleFeedback);
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (InvocationTargetException e) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        return null;
    }

    /**
     * Gets the object returned by the method {@code methodName} invoked
     * on the given {@code object}.
     *
     * @param object The object on which the method should be invoked
     * @param methodName The name of the method to invoke.
     * @param paramTypes The parameter types of the method.
     * @param paramValues The method parameters.
     * @return The returned object.
     */
    public static Object getObjectFromMethod(Object object, String methodName, String[] paramTypes, Object[] paramValues) {
        if ((isNull(object)) || (isNull(methodName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // The parameter arrays are passed through unchecked. Only object and methodName are
            // checked for null or empty.
            return ReflectionUtils.invokeMethodOnObject(object, methodName, paramTypes, paramValues, false, moduleFeedback);
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (InvocationTargetException e) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        return null;
    }


    /**
     * Gets the object returned by the method {@code methodName} of {@code clazz}
     * invoked on the given {@code object}.
     *
     * @param methodName The name of the method to invoke.
     * @return The returned object.
     */
    public static Object getObjectFromMethod(Class clazz, Object object, String methodName) {
        // All three arguments must be present. A null clazz returns null without logging.
        if (clazz == null || (isNull(object)) || (isNull(methodName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // The class to search is given by the caller instead of coming from object.getClass().
            // Only a method with no parameters is matched, and it is called with no arguments.
            return ReflectionUtils.invokeMethodOnObject(clazz, object, methodName, EMPTY_PARAMS, null, false, moduleFeedback);
        } catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (InvocationTargetException e) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }
        return null;
    }

    /**
     * Retrieves the value of {@code fieldName} belonging to the
     * {@code object} accessed using reflection.
     *
     * @param object    - Object instance of which field value has to be retrieved
     * @param fieldName - Field name whose value has to be retrieved
     * @return Object returns the fieldvalue of given fieldname as object
     */
    public static Object getObjectFromField(Object object, String fieldName) {
        // An empty fieldName counts as missing and returns null without logging.
        if ((isNull(object)) || (isNull(fieldName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // The runtime class of object is searched. Use the clazz overload when the field must
            // be looked up on a specific class.
            return ReflectionUtils.getFieldValueFromClass(object, object.getClass(), fieldName, false);
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        catch (NoSuchFieldException e) {
            moduleFeedback.error(MODULE, String.format(NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        return null;
    }

    /**
     * Retrieves the value of {@code fieldName} belonging to the {@code clazz} accessed using
     * reflection.
     *
     * @param object - Object instance
     * @param fieldName - Field name whose value has to be retrieved
     * @return the field value, or null if it could not be retrieved
     */
    public static Object getObjectFromField(Class clazz, Object object, String fieldName) {
        if ((clazz == null) || (isNull(object)) || (isNull(fieldName))) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // Here clazz, not the runtime class of object, is searched for fieldName.
            return ReflectionUtils.getFieldValueFromClass(object, clazz, fieldName, false);
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        catch (NoSuchFieldException e) {
            moduleFeedback.error(MODULE, String.format(NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }
        return null;
    }

    /**
     * Loads className through the given loader and creates an instance with its no-argument
     * constructor. It returns null when className is null or empty, or when loading or
     * instantiation fails with a caught exception.
     */
    public static Object createClassObject(ClassLoader classLoader, String className) {
        if (isNull(className)) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any exception thrown
            // inside that constructor is not among the caught types and reaches the caller.
            return classLoader.loadClass(className).newInstance();
        }
        catch (IllegalAccessException e) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }
        catch (ClassNotFoundException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }
        catch (InstantiationException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }
        return null;
    }

    /**
     * Loads className through the given loader without creating an instance. It returns null when
     * the name is null or empty, or when the class is not found.
     */
    public static Class<?> createClass(ClassLoader classLoader, String className) {
        if (isNull(className)) {
            return null;
        }
        IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        try {
            // ClassLoader.loadClass does not run static initializers. They run on the class's
            // first active use.
            return classLoader.loadClass(className);
        }
        catch (ClassNotFoundException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }
        return null;
    }

    /**
     * Chosen for arguments whose static type is not String. Only null counts as missing.
     */
    private static boolean isNull(Object object) {
        if (object == null) {
            return true;
        }
        return false;
    }

    /**
     * Chosen for arguments whose static type is String. Both null and "" count as missing, so no
     * lookup is attempted on an empty name.
     */
    private static boolean isNull(String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        return false;
    }
}
