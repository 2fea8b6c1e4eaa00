// Replacement for the android-garden library (not served): newInstance of an interface gives a
// do-nothing implementation (a java.lang.reflect.Proxy whose methods return default values).
package com.danikula.android.garden.utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ReflectUtils {

    private ReflectUtils() {
    }

    public static <T> T newInstance(Class<T> interfaceClass) {
        Object instance = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass}, new EmptyInvocationHandler());
        return interfaceClass.cast(instance);
    }

    private static final class EmptyInvocationHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // equals, hashCode and toString of Object come here too.
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Empty " + proxy.getClass().getInterfaces()[0].getName();
            }
            Class<?> returnType = method.getReturnType();
            // The one element of a new primitive array is that type's default value.
            return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
        }
    }
}
