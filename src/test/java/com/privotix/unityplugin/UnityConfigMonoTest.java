/*
 * Checks the Mono path of UnityConfig. With only the metadata file laid out under the external
 * files folder, init reports the Mono backend. canStartUnity returns the empty string both without
 * and with clean-up, and clean-up removes the UnityData folder.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import host.Script;

/** Without libil2cpp the backend is Mono: no check runs, and clean-up still removes the folders. */
@RunWith(RobolectricTestRunner.class)
public class UnityConfigMonoTest {
    @Test
    public void monoStartsAtOnceAndCleansUp() throws Exception {
        Script script = new Script(System.out);
        // The trailing slash matters because every path below is built by plain string
        // concatenation onto this prefix.
        String data = script.activity.getExternalFilesDir(null).getAbsolutePath() + "/";
        File metadata = new File(data + "UnityData/Managed/Metadata/global-metadata.dat");
        metadata.getParentFile().mkdirs();
        assertTrue(metadata.createNewFile());
        script.run(Arrays.asList(
                "com.privotix.unityplugin.UnityConfig.setPersistentAssetsDataPath(\"" + data + "\")",
                "com.privotix.unityplugin.UnityConfig.init(@activity)"));
        assertEquals("Mono", UnityConfig.getScriptingBackend(script.activity));
        // An empty string means Unity may start; with clear false the metadata file must be left
        // in place.
        assertEquals("", script.call("com.privotix.unityplugin.UnityConfig.canStartUnity(\"Test\", \"test\", false)"));
        assertTrue(metadata.exists());
        // The same call with clear true still answers empty but deletes the whole UnityData tree,
        // as the next assertion checks.
        assertEquals("", script.call("com.privotix.unityplugin.UnityConfig.canStartUnity(\"Test\", \"test\", true)"));
        assertFalse(new File(data + "UnityData").exists());
    }
}
