/*
 * Checks through host.Script that Reflection.findClass turns a slash-separated name into its class
 * or null, and that RunnableTask.run and a Proxy built on InvocationProxy both pass control to
 * native methods. An UnsatisfiedLinkError naming nativeRun or nativeInvoke is taken as proof that
 * the call got there.
 */
package com.privotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class BaseBridgeTest {
    @Test
    public void findsClassesAndHandsTasksToTheNativeEngine() throws Exception {
        Script script = new Script(new PrintStream(new ByteArrayOutputStream(), true));
        assertEquals(Reflection.class, script.call("com.privotix.base.Reflection.findClass(\"com/privotix/base/Reflection\")"));
        assertNull(script.call("com.privotix.base.Reflection.findClass(\"com/privotix/base/Missing\")"));
        script.call("task = new com.privotix.base.RunnableTask(5L)");
        try {
            // Script.call invokes by reflection, so the error arrives wrapped in
            // InvocationTargetException.
            script.call("task.run()");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // the game's native engine, absent here, holds nativeRun
            assertTrue(e.getCause().toString(), e.getCause() instanceof UnsatisfiedLinkError
                    && e.getCause().getMessage().contains("nativeRun"));
            return;
        }
        // Reached only if run returns normally.
        throw new AssertionError("run() did not reach nativeRun");
    }

    @Test
    public void aCallThroughTheProxyHandsTheNativeSidesFailureToItsCaller() throws Exception {
        Callable<?> call = (Callable<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Callable.class}, new InvocationProxy(5L));
        try {
            // Through a dynamic proxy an Error is unchecked and passes out as is, so it is caught
            // unwrapped here.
            call.call();
        } catch (UnsatisfiedLinkError e) {
            // the game's native engine, absent here, holds nativeInvoke
            assertTrue(e.getMessage(), e.getMessage().contains("nativeInvoke"));
            return;
        }
        throw new AssertionError("the call's failure was dropped");
    }
}
