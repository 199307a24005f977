/*
 * The first test runs the sign-in flow in host.Script: it registers an InvocationProxy, opens a
 * custom tab, runs pending Android work, then delivers a redirect link and compares the printed
 * activity starts and finishes. The second test builds CustomTabActivity directly with
 * Robolectric, takes it through to destroy, then sends the redirect broadcast and checks that
 * nothing is started after it.
 */
package com.privotix.mlpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class CustomTabTest {
    @Test
    public void opensThePageAndARedirectFinishesBoth() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Script script = new Script(new PrintStream(out, true));
        script.run(Arrays.asList(
                "proxy = new com.privotix.base.InvocationProxy(7L)",
                "com.privotix.mlpass.CustomTabManager.RegisterReceiver(proxy)",
                "com.privotix.mlpass.CustomTabManager.openCustomTab(@activity, \"https://example.test/signin\", \"\")",
                "host.Android.run()",
                "host.Android.view(\"mlpass://signin?code=42\")"));
        // Splitting on "\n= " gives pieces that each begin with printed output; the two compared
        // pieces hold what opening the tab and the redirect printed, the first cut at the next ">
        // " echo.
        String[] results = out.toString().split("\n= ");
        assertEquals("start com.privotix.mlpass.CustomTabActivity Bundle[{params=, url=https://example.test/signin}]\n"
                + "  android.intent.action.VIEW https://example.test/signin: no activity here takes it\n", results[2].split("> ")[0]);
        // The redirect finishes RedirectActivity and sends the refresh intent to
        // CustomTabActivity, which then finishes too.
        assertEquals("start com.privotix.mlpass.RedirectActivity mlpass://signin?code=42\n"
                + "  finish com.privotix.mlpass.RedirectActivity\n"
                + "  new intent CustomTabActivity.action_refresh to com.privotix.mlpass.CustomTabActivity\n"
                + "  finish com.privotix.mlpass.CustomTabActivity\n", results[3]);
        // the registered proxy was called (InvocationProxy.invoke -> nativeInvoke, whose native side
        // is the game's and absent here) and failed, so it stays registered
        Field registered = CustomTabManager.class.getDeclaredField("invocationProxy");
        registered.setAccessible(true);
        assertEquals(script.call("proxy.toString()"), String.valueOf(registered.get(null)));
    }

    @Test
    public void aPageThatTheSystemDestroysHearsNoLaterRedirect() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent open = new Intent(application, CustomTabActivity.class).putExtra("url", "https://example.test/signin");
        // setup, pause, stop and destroy take the page through its whole lifecycle before the
        // broadcast is sent.
        Robolectric.buildActivity(CustomTabActivity.class, open).setup().pause().stop().destroy();
        // Taking the VIEW start here clears it, so the null check below sees only starts made
        // after the broadcast.
        assertEquals(Intent.ACTION_VIEW, shadowOf(application).getNextStartedActivity().getAction());
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION));
        // Runs queued main-thread work, so a receiver still registered would have started
        // something by now.
        Script.idle();
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
