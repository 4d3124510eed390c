/*
 * Finds methods on command sources by their shape (parameter count, parameter types and return
 * type) rather than by name, and invokes the first match. Every reflective failure is swallowed,
 * so callers get false, null or nothing sent instead of an exception. component() builds a chat
 * object by finding a static String factory on the chat component class. send() depends on it and
 * sends nothing when no component can be built. The order of getMethods is not specified, so when
 * several methods match, which one runs is not fixed.
 */
package com.brilarel.simpleoptimizer.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Small reflection helpers for working with command sources without
 * compile-time references to Minecraft types.
 */
final class CommandCompat {
    private CommandCompat() {}

    /**
     * Calls the first public method that takes one int and returns boolean, passing the level, and
     * returns its answer. A null source, no matching method or any exception yields false.
     */
    static boolean hasPermission(Object source, int level) {
        if (source == null) return false;
        try {
            for (Method method : source.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1 && parameters[0] == int.class && method.getReturnType() == boolean.class) {
                    Object result = method.invoke(source, level);
                    if (result instanceof Boolean value) return value;
                }
            }
        } catch (Throwable ignored) {
            // Fail closed.
        }
        return false;
    }

    static Object server(Object source) {
        // Matches on the return type's binary name ending in MinecraftServer, so no compile-time
        // class is needed.
        return noArgByReturnSuffix(source, "MinecraftServer");
    }

    static Object player(Object source) {
        return noArgByReturnSuffix(source, "ServerPlayer");
    }

    /**
     * Returns the first non-null result of a no-argument method declared to return UUID. An
     * exception ends the whole scan with null.
     */
    static UUID uuid(Object source) {
        if (source == null) return null;
        try {
            for (Method method : source.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == UUID.class) {
                    Object result = method.invoke(source);
                    if (result instanceof UUID uuid) return uuid;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    static void success(Object source, String message) {
        send(source, message, false);
    }

    static void failure(Object source, String message) {
        send(source, message, true);
    }

    /**
     * A success first tries a void method taking a Supplier and a boolean, passing false. A
     * failure, or a success with no such method, falls back to the first one-argument void method
     * whose parameter accepts the component.
     */
    private static void send(Object source, String message, boolean failure) {
        if (source == null) return;
        Object component = component(message);
        if (component == null) return;
        try {
            if (!failure) {
                for (Method method : source.getClass().getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (parameters.length == 2 && Supplier.class.isAssignableFrom(parameters[0]) && parameters[1] == boolean.class && method.getReturnType() == void.class) {
                        // The lambda captures the component built once above, so the receiver gets
                        // that same object whenever it calls get().
                        Supplier<?> supplier = () -> component;
                        method.invoke(source, supplier, false);
                        return;
                    }
                }
            }
            for (Method method : source.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInstance(component) && method.getReturnType() == void.class) {
                    method.invoke(source, component);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tries each static method taking one String and returning a component type, and returns the
     * first non-null result. A factory that throws is skipped and the next one is tried. Failing
     * to load the class returns null.
     */
    static Object component(String text) {
        try {
            Class<?> componentType = Class.forName("net.minecraft.network.chat.Component");
            for (Method method : componentType.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class
                        && componentType.isAssignableFrom(method.getReturnType())) {
                    try {
                        Object component = method.invoke(null, text);
                        if (component != null) return component;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object noArgByReturnSuffix(Object source, String suffix) {
        if (source == null) return null;
        try {
            for (Method method : source.getClass().getMethods()) {
                // A null result does not stop the scan, so a later matching method can still
                // supply the value. A thrown exception ends it with null.
                if (method.getParameterCount() == 0 && method.getReturnType().getName().endsWith(suffix)) {
                    Object result = method.invoke(source);
                    if (result != null) return result;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
