/*
 * Reads the OAID twice through the script runner. The first value has the 36-character UUID shape,
 * the second read returns it unchanged, and it is stored under "oaid" in the "__muf_oaid_util__"
 * preferences.
 */
package com.weltara.sdk.oaidutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void readsTheOaidOnceAndKeepsIt() throws Exception {
        Script script = new Script(new PrintStream(new ByteArrayOutputStream(), true));
        String oaid = (String) script.call("com.weltara.sdk.oaidutil.Util.GetOAID(@activity)");
        // Only lowercase hex digits and hyphens are accepted, and the value must be exactly 36
        // characters long.
        assertTrue(oaid, oaid.matches("[0-9a-f-]{36}"));
        assertEquals(oaid, script.call("com.weltara.sdk.oaidutil.Util.GetOAID(@activity)"));
        // The stored value must equal the returned one, which is what lets the second read repeat
        // it.
        assertEquals(oaid, script.activity.getSharedPreferences("__muf_oaid_util__", Context.MODE_PRIVATE).getString("oaid", ""));
    }
}
