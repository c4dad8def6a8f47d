/*
 * Creates listener objects whose calls are forwarded by name, either as standalone instances or by
 * building one and passing it to a registration method found by reflection. NewDynamicListener
 * makes a java.lang.reflect.Proxy with a PxDynamicListenerProxy handler for an interface, or a
 * Javassist subclass with a PxDynamicListenerAbstract handler for an abstract class. It keeps
 * every instance it returns in a lock-guarded static list until RemoveDxDynamicObj drops it.
 * SetStaticListener and SetStaticObjListener build an interface proxy and hand it to a
 * one-argument method of the holder class, called either on the class itself or on a given
 * instance.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class PxDynamicListenerMgr {

    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerMgr";

    /**
     * Holds strong references to every instance NewDynamicListener returns, so each stays
     * reachable until RemoveDxDynamicObj is called for it; sListLock guards all reads and writes
     * of sPxDynamicObject.
     */
    private static ReentrantLock sListLock = new ReentrantLock();
    private static List<Object> sPxDynamicObject = new ArrayList<>();

    /**
     * Returns a listener for holderClassName that forwards calls under listenerName. Returns null
     * when the class cannot be loaded, when it is neither an interface nor abstract, or when
     * building the instance throws.
     */
    public static Object NewDynamicListener(String holderClassName, String listenerName) {
        Object ret = null;
        try {
            Class<?> listenerInterface = Class.forName(holderClassName);
            if(listenerInterface.isInterface()) {
                ClassLoader classLoader = listenerInterface.getClassLoader();
                PxDynamicListenerProxy proxy = new PxDynamicListenerProxy(listenerName);
                ret = Proxy.newProxyInstance(classLoader, new Class[] {listenerInterface}, proxy);
            }else if(Modifier.isAbstract(listenerInterface.getModifiers())) {
                // A JDK proxy cannot extend a class, so Javassist generates a subclass at runtime.
                // The filter routes only abstract methods to the handler, and concrete methods
                // keep the superclass code.
                ProxyFactory factory = new ProxyFactory();
                factory.setSuperclass(listenerInterface);

                //定义过滤器，过滤需要被Javassist处理的方法
                MethodFilter methodFilter = new MethodFilter() {
                    @Override
                    public boolean isHandled(Method m ) {
                        return Modifier.isAbstract(m.getModifiers());
                    }
                };

                factory.setFilter(methodFilter);
                Class<?> c = factory.createClass();
                // Class.newInstance needs an accessible no-argument constructor on the abstract
                // class; if it throws, ret stays null and nothing is recorded.
                ProxyObject obj = (ProxyObject)c.newInstance();
                ret = obj;

                PxDynamicListenerAbstract listener = new PxDynamicListenerAbstract(holderClassName, listenerName);
                obj.setHandler(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Tag, "SetStaticListener Exception " + e.getMessage());
        }
        if(ret != null) {
            sListLock.lock();
            sPxDynamicObject.add(ret);
            sListLock.unlock();
        }
        return ret;
    }

    /**
     * Removes the first entry identical to obj. It compares with == so that the proxy's equals,
     * which its handler would forward, is never called. An object not in the list, including null,
     * is only logged.
     */
    public static void RemoveDxDynamicObj(Object obj) {
        sListLock.lock();
        boolean bOk = false;
        for(int i = 0;i < sPxDynamicObject.size();i++) {
            if(sPxDynamicObject.get(i) == obj) {
                bOk = true;
                sPxDynamicObject.remove(i);
                break;
            }
        }
        sListLock.unlock();
        if(!bOk) {
            Log.e(Tag, "RemoveDxDynamicObj error! ");
        }
    }

    /**
     * Builds an interface proxy for listenerClassName and passes it to methodName. That method
     * must be declared by holderClassName itself, with exactly that interface as its only
     * parameter; setAccessible also allows private methods.
     */
    public static void SetStaticListener(String holderClassName, String listenerClassName,
                                         String methodName, String listenerName) {
        try {
            Class<?> listenerInterface = Class.forName(listenerClassName);
            ClassLoader classLoader = listenerInterface.getClassLoader();
            PxDynamicListenerProxy proxy = new PxDynamicListenerProxy(listenerName);
            Object object = Proxy.newProxyInstance(classLoader, new Class[] {listenerInterface}, proxy);

            try {
                Class<?> holderClass = Class.forName(holderClassName);
                Method method = holderClass.getDeclaredMethod(methodName, listenerInterface);
                method.setAccessible(true);

                try {
                    // Method.invoke ignores the receiver for a static method, so the Class object
                    // here only fills that argument.
                    method.invoke(holderClass, object);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e(Tag, "SetStaticListener IllegalAccessException " + e.getMessage());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e(Tag, "SetStaticListener InvocationTargetException " + e.getMessage());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Log.e(Tag, "SetStaticListener NoSuchMethodException " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(Tag, "SetStaticListener ClassNotFoundException " + e.getMessage());
        }
    }

    /**
     * Does the same lookup as SetStaticListener, but calls the registration method on the given
     * object, so it suits instance methods. The object must be an instance of holderClassName or a
     * subclass, because the method is looked up on that class.
     */
    public static void SetStaticObjListener(Object object, String holderClassName, String listenerClassName,
                                            String methodName, String listenerName) {
        try {
            Class<?> listenerInterface = Class.forName(listenerClassName);
            ClassLoader classLoader = listenerInterface.getClassLoader();
            PxDynamicListenerProxy proxy = new PxDynamicListenerProxy(listenerName);
            Object object_listener = Proxy.newProxyInstance(classLoader, new Class[] {listenerInterface}, proxy);

            try {
                Class<?> holderClass = Class.forName(holderClassName);
                Method method = holderClass.getDeclaredMethod(methodName, listenerInterface);
                method.setAccessible(true);

                try {
                    method.invoke(object, object_listener);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e(Tag, "SetStaticObjListener IllegalAccessException " + e.getMessage());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e(Tag, "SetStaticObjListener InvocationTargetException " + e.getMessage());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Log.e(Tag, "SetStaticObjListener NoSuchMethodException " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(Tag, "SetStaticObjListener ClassNotFoundException " + e.getMessage());
        }
    }
}
