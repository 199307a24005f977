/*
 * Lays out a complete persistent-data folder before each test and checks canStartUnity's answer as
 * files are removed, added or moved, and as stored settings change. Each answer is either the
 * empty string or a reason text naming the first thing that failed. The setup must run in order:
 * setPersistentAssetsDataPath, then init, then the loader's activity, because the loader's library
 * paths are used later. Calls go through the script runner, so they take the same reflective route
 * as the other tests.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

/**
 * canStartUnity on a persistent-data folder laid out here. Robolectric loads UnityConfig's
 * System.loadLibrary("il2cpp") as a no-op and DeviceEnvironment's native queries answer 0, as on a
 * phone with the RepackIL2CPP backend, so every check runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.privotix.unityplugin.UnityConfig", "com.privotix.unityplugin.DeviceEnvironment"})
public class UnityConfigTest {
    // Script output goes to a discarded buffer so that only the assertions decide the result.
    private Script script;
    private String data;

    @Before
    public void layOut() throws Exception {
        script = new Script(new PrintStream(new ByteArrayOutputStream(), true));
        // The folder is the activity's external files directory with a trailing slash, and every
        // path in the tests is appended to it.
        data = script.activity.getExternalFilesDir(null).getAbsolutePath() + "/";
        // These five files make up the complete layout. Each test starts from them, so deleting
        // any one of them yields one of the reasons listed in eachMissingFileGivesItsReason.
        for (String name : new String[] {"_extractor_", "version/android/realversion.xml",
                "Document/android/BinaryPatchMD5.xml", "UnityData/Managed/Metadata/global-metadata.dat",
                "comlibs/armeabi-v7a/liblogic.bytes"}) {
            touch(data + name);
        }
        // init runs after the path is set, so it works on the folder just laid out; layOut can be
        // called again mid-test to rebuild both the files and this state.
        call("com.privotix.unityplugin.UnityConfig.setPersistentAssetsDataPath(\"" + data + "\")");
        call("com.privotix.unityplugin.UnityConfig.init(@activity)");
        call("loader = com.privotix.unityplugin.DynamicSOLoader.getInstance()");
        call("loader.setActivity(@activity)");
    }

    private static void touch(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so a second touch without a
        // delete in between fails the test.
        assertTrue(file.createNewFile());
    }

    private Object call(String line) throws Exception {
        return script.call(line);
    }

    // Builds the script text with clear as the literal true or false, so the reflective call
    // receives a boolean.
    private String canStart(boolean clear) throws Exception {
        return (String) call("com.privotix.unityplugin.UnityConfig.canStartUnity(\"Test\", \"test\", " + clear + ")");
    }

    @Test
    public void completeFolderStartsAndCleanUpRemovesIt() throws Exception {
        assertEquals("RepackIL2CPP", call("com.privotix.unityplugin.UnityConfig.getScriptingBackend(@activity)"));
        // The complete layout passes the check with nothing cleared.
        assertEquals("", canStart(false));
        assertTrue(new File(data + "version/android/realversion.xml").delete());
        // With clear true, the failing check also wipes every listed folder and file, which the
        // loop below checks one by one.
        assertEquals("not exists realversion", canStart(true));
        for (String name : new String[] {"_extractor_", "version", "Document/android/BinaryPatchMD5.xml", "UnityData", "comlibs"}) {
            assertFalse(name, new File(data + name).exists());
        }
        // After the wipe, the first missing item reported is _extractor_, so it is checked ahead
        // of realversion.
        assertEquals("not exists _extractor_", canStart(false));
    }

    @Test
    public void eachMissingFileGivesItsReason() throws Exception {
        String[][] cases = {
                {"_extractor_", "not exists _extractor_"},
                {"version/android/realversion.xml", "not exists realversion"},
                {"Document/android/BinaryPatchMD5.xml", "not exists BinaryPatchMD5.xml"},
                {"UnityData/Managed/Metadata/global-metadata.dat", "not exists global-metadata.dat"},
                {"comlibs/armeabi-v7a/liblogic.bytes", "not exists liblogic"}};
        // Each case removes one file, reads the reason and puts the file back, so only one file is
        // ever missing. Re-creating the file with createNewFile gives an empty file, and that
        // still passes, as the final assertion shows.
        for (String[] c : cases) {
            File file = new File(data + c[0]);
            assertTrue(file.delete());
            assertEquals(c[1], canStart(false));
            assertTrue(file.createNewFile());
        }
        assertEquals("", canStart(false));
    }

    @Test
    public void filesOfASplitBuildMustNotBeThereAndOtherFoldersCount() throws Exception {
        // Files that belong to a split build turn the answer into a "can not exists" reason; each
        // is deleted right after so that the next case starts from a passing layout.
        touch(data + "Document/android/SplitLibMD5.xml");
        assertEquals("can not exists SplitLibMD5.xml", canStart(false));
        new File(data + "Document/android/SplitLibMD5.xml").delete();

        touch(data + "UnityData_NEW/Managed/Metadata/global-first-metadata.dat");
        assertEquals("can not exists global-first-metadata.dat", canStart(false));
        new File(data + "UnityData_NEW/Managed/Metadata/global-first-metadata.dat").delete();

        // the copied library counts as well as the downloaded one, and a copied libfirst is refused
        String applib = (String) call("loader.getApplibFilePath(\"liblogic\")");
        // The library moved to the loader's app-lib path, together with metadata moved into
        // UnityData_NEW, still passes. This shows that either location satisfies each check.
        assertTrue(new File(data + "comlibs/armeabi-v7a/liblogic.bytes").renameTo(new File(applib)));
        assertTrue(new File(data + "UnityData/Managed/Metadata/global-metadata.dat").renameTo(new File(data + "UnityData_NEW/Managed/Metadata/global-metadata.dat")));
        assertEquals("", canStart(false));
        touch((String) call("loader.getApplibFilePath(\"libfirst\")"));
        // A libfirst at the app-lib path is refused, and clear true also deletes the copied
        // liblogic.
        assertEquals("can not exists libfirst", canStart(true));
        assertFalse(new File(applib).exists());
    }

    @Test
    public void overrideInstallAndPlatformChangeAreReportedAndClearedOnce() throws Exception {
        // The stored last copy platform "x86/" differs from the current armeabi-v7a, and the
        // answer names both, joined by an underscore.
        call("com.privotix.unityplugin.Utile.SetSharedPreferences(@activity, \"__LastCopyPlatform__\", \"x86/\", true)");
        assertEquals("OverridePlatform(armeabi-v7a_x86)", canStart(false));
        // With clear true, the same reason is returned again; the next call reports the wiped
        // layout instead of the platform change, so the change is reported only until one clearing
        // call.
        assertEquals("OverridePlatform(armeabi-v7a_x86)", canStart(true));
        assertEquals("not exists _extractor_", canStart(false));

        // Rebuilds the files and reruns init so that the install-time case starts from a passing
        // layout.
        layOut();
        assertEquals("", canStart(false));
        // A last update time of "1" is treated as a different install, which canStartUnity reports
        // as OverrideInstall and, with clear true, clears by removing _extractor_.
        call("com.privotix.unityplugin.Utile.SetSharedPreferences(@activity, \"__LastUpdateTime__\", \"1\", true)");
        assertEquals("OverrideInstall", canStart(true));
        assertFalse(new File(data + "_extractor_").exists());
        layOut();
        assertEquals("", canStart(false));
    }
}
