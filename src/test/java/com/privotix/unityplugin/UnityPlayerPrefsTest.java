/*
 * Exercises the UnityPlayerPrefs wrapper both through the script runner and directly. One test
 * stores, reads, checks and removes keys and compares the printed results. The other shows that
 * reading a key stored as another type returns the caller's default.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerPrefsTest {
    @Test
    public void storesReadsRemovesThroughTheStart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Script(new PrintStream(out, true)).run(Arrays.asList(
                "com.privotix.unityplugin.UnityPlayerPrefs.setString(@activity, \"name\", \"hero\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.setInt(@activity, \"level\", 7, false)",
                "com.privotix.unityplugin.UnityPlayerPrefs.save(@activity)",
                "com.privotix.unityplugin.UnityPlayerPrefs.getString(@activity, \"name\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.getInt(@activity, \"level\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.contains(@activity, \"name\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.remove(@activity, \"name\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.contains(@activity, \"name\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.getString(@activity, \"name\", \"none\")",
                "com.privotix.unityplugin.UnityPlayerPrefs.getLong(@activity, \"never_set\")"));
        // The script prints the value of each call that returns one as "= value". The six expected
        // lines pair in order with the getString, getInt, contains, contains, defaulted getString
        // and getLong calls, and the setters, save and remove add none.
        String[] results = out.toString().lines().filter(l -> l.startsWith("= ")).toArray(String[]::new);
        // After remove, contains is false and getString falls back to "none". A long key never set
        // reads as 0.
        assertEquals(Arrays.asList("= hero", "= 7", "= true", "= false", "= none", "= 0"), Arrays.asList(results));
    }

    @Test
    public void aValueOfAnotherTypeGivesTheDefault() throws Exception {
        Script script = new Script(System.out);
        // A string stored under "level" makes getInt return the passed default 3 rather than fail.
        UnityPlayerPrefs.setString(script.activity, "level", "seven");
        assertEquals(3, UnityPlayerPrefs.getInt(script.activity, "level", 3));
    }
}
