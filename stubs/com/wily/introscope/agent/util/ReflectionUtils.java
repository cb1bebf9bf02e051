/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * reflection helpers. With searchSuperclasses true a member is looked up in the class and its
 * superclasses, with false in the given class only.
 */
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
    private static final String[] NO_TYPES = new String[0];

    private ReflectionUtils() {
    }

    public static Object getFieldValueFromClass(Object object, Class<?> clazz, String fieldName,
            boolean searchSuperclasses) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException {
        for (Class<?> c = clazz; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            Field field = declaredField(c, fieldName);
            if (field != null) {
                field.setAccessible(true);
                return field.get(object);
            }
        }
        throw new NoSuchFieldException(fieldName + " in " + clazz.getName());
    }

    /**
     * The declared field, also where the JVM hides it from getDeclaredField (from Java 12 on, the fields of the
     * JDK's reflection classes such as java.lang.reflect.Method); null if the class has none of that name.
     */
    private static Field declaredField(Class<?> clazz, String fieldName) {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            try {
                Method allFields = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
                allFields.setAccessible(true);
                for (Field field : (Field[]) allFields.invoke(clazz, false)) {
                    if (field.getName().equals(fieldName)) {
                        return field;
                    }
                }
            } catch (Exception hidden) {
                // this JVM hides nothing, or does not let the agent look
            }
            return null;
        }
    }

    public static Object getFieldValueOfObject(Class<?> clazz, Object object, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, boolean searchSuperclasses,
            IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        return invokeMethodOnObject(object.getClass(), object, methodName, NO_TYPES, null, searchSuperclasses, feedback);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypes,
            Object[] parameters, boolean searchSuperclasses, IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        return invokeMethodOnObject(object.getClass(), object, methodName, parameterTypes, parameters,
                searchSuperclasses, feedback);
    }

    public static Object invokeMethodOnObject(Class<?> clazz, Object object, String methodName,
            String[] parameterTypes, Object[] parameters, boolean searchSuperclasses, IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        Class<?>[] types = new Class<?>[parameterTypes.length];
        for (int i = 0; i < types.length; i++) {
            try {
                types[i] = Class.forName(parameterTypes[i], false, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ReflectionLookupException("Parameter type " + parameterTypes[i] + " not found", e);
            }
        }
        for (Class<?> c = clazz; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                Method method = c.getDeclaredMethod(methodName, types);
                method.setAccessible(true);
                return method.invoke(object, parameters);
            } catch (NoSuchMethodException e) {
                // look further up when asked to
            }
        }
        throw new ReflectionLookupException("Method " + methodName + " not found in " + clazz.getName(), null);
    }
}
