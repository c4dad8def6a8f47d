/*
 * The handler of a Javassist subclass that PxDynamicListenerMgr builds for an abstract listener
 * class: each abstract method called on it goes to PxDynamicListenerProxy.globalInvoke under the
 * listener name, the same way an interface proxy's calls do.
 */
package com.pelronix.pxextjava;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

public class PxDynamicListenerAbstract implements MethodHandler {

    /** The abstract class the instance extends, kept to tell instances apart when debugging. */
    public String str_holder_class_name;
    public String str_listener_name;

    public PxDynamicListenerAbstract(String str_holder_class_name, String str_listener_name) {
        this.str_holder_class_name = str_holder_class_name;
        this.str_listener_name = str_listener_name;
    }

    @Override
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
        return PxDynamicListenerProxy.globalInvoke(str_listener_name, self, thisMethod, args);
    }
}
