/*
 * Serves as the handler behind a java.lang.reflect.Proxy, so every method called on the proxy is
 * routed to nativeInvoke together with the handle captured at construction. The native result
 * becomes the proxy call's return value, and anything the native side throws reaches the proxy's
 * caller unchanged. Debug logging of each call is governed by the static mLoggable flag, which all
 * instances share.
 */
package com.privotix.base;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class InvocationProxy implements InvocationHandler {
    private static final String TAG = "InvocationProxy";

    private static boolean mLoggable = false;

    /**
     * Opaque native handle; it is stored as given and passed back unchanged to every nativeInvoke
     * call.
     */
    private long mNativeWrapper;

    public InvocationProxy(long nativeWrapper) {
        mNativeWrapper = nativeWrapper;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (mLoggable) {
            Log.d(TAG, new StringBuilder().append("invoke, proxy: ").append(proxy != null ? proxy.getClass().getName() : "null")
                    .append(", method: ").append(method != null ? method.getDeclaringClass().getName() + "-" + method.getName() : "null")
                    .append(", args: ").append(args != null ? args.length : "null")
                    .toString());
        }

        // A throwable from the native side is logged only when mLoggable is set, and rethrown to
        // the proxy's caller.
        Object ret = null;
        try {
            ret = nativeInvoke(mNativeWrapper, proxy, method, args);
        } catch (Throwable throwable) {
            if (mLoggable) {
                Log.e(TAG, new StringBuilder().append("invoke, proxy: ").append(proxy.getClass().getName())
                        .append(", method: ").append(method != null ? method.getDeclaringClass().getName() + "-" + method.getName() : "null")
                        .append(", args: ").append(args != null ? args.length : "null")
                        .append(", Throwable: ").append(throwable.toString())
                        .toString());
            }
            throw throwable;
        }
        return ret;
    }

    /**
     * Static, so per-instance state reaches the native side only through the nativeWrapper
     * argument.
     */
    private static native Object nativeInvoke(long nativeWrapper, Object proxy, Method method, Object[] args);
}
