/*
 * Stand-in for the engine's native bridge (the JNI side of the game engine), which is not built
 * here. It records each listener call it is handed and passes it to whatever plays the engine (a
 * host or a test sets one with setEngine); the engine's answer is then read back through the
 * nativeListenerResult* getters on the same thread. With no engine set, a call is only recorded
 * and its result is empty (false, 0, null).
 */
package com.pelronix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PxNative {

    /** The engine side of a listener call: gets what pxListenerInvoke is handed, returns its answer. */
    public interface Engine {
        Object onListenerInvoke(Call call);
    }

    /** One listener call as the bridge was handed it. */
    public static final class Call {
        public final String listenerName;
        public final String functionName;
        public final int paramCount;
        public final String params;
        public final Object[] objects;
        public final Object[] objectTypes;
        public final int objectCount;

        Call(String listenerName, String functionName, int paramCount, String params,
             Object[] objects, Object[] objectTypes, int objectCount) {
            this.listenerName = listenerName;
            this.functionName = functionName;
            this.paramCount = paramCount;
            this.params = params;
            this.objects = objects;
            this.objectTypes = objectTypes;
            this.objectCount = objectCount;
        }
    }

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private static final ThreadLocal<Object> result = new ThreadLocal<>();
    private static volatile Engine engine;

    private PxNative() {
    }

    public static void setEngine(Engine newEngine) {
        engine = newEngine;
    }

    /** The calls handed over so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void pxListenerInvoke(String listenerName, String functionName, int paramCount,
                                        String params, Object[] objects, Object[] objectTypes,
                                        int objectCount) {
        Call call = new Call(listenerName, functionName, paramCount, params, objects, objectTypes, objectCount);
        calls.add(call);
        Engine current = engine;
        result.set(current == null ? null : current.onListenerInvoke(call));
    }

    public static boolean nativeListenerResultBoolean() {
        Object value = result.get();
        return value instanceof Boolean && (Boolean) value;
    }

    public static double nativeListenerResultNumber() {
        Object value = result.get();
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public static String nativeListenerResultString() {
        Object value = result.get();
        return value == null ? null : value.toString();
    }

    public static Object nativeListenerResultObject() {
        return result.get();
    }
}
