/*
 * Checks how the login device id is built and reused. With no Unity activity it is empty. After
 * the device information thread has run, it is "and_" plus a 32-character lowercase MD5 of the
 * Android id, followed by "none" twice. The id repeats on later calls, its parts come back from
 * the other id getters, and it is saved in the Unity preferences. The test then checks that init
 * copies the login library only once a downloaded file exists, and that an empty file does not
 * load.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.privotix.unityplugin.utils.HashUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {
    @Test
    public void deviceIdsAnswerAndRepeatAndInitCopiesTheLibrary() throws Exception {
        // asked before Unity has an activity: no id yet, and none kept
        UnityPlayer.currentActivity = null;
        assertEquals("", NativeLogin.getDeviceID());
        Script script = new Script(System.out);
        // the phone's telephony service answers an empty device id: the Android id stands in
        shadowOf(script.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) script.activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(new String(""));
        Settings.Secure.putString(script.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1c0a4d9b7f2e36");
        // the game starts the device information thread first
        script.call("r = new com.lanrevo.sdk.RunnableThread(@activity)");
        script.call("t = new java.lang.Thread(r)");
        script.call("t.start()");
        script.call("t.join()");
        assertEquals(true, script.call("com.lanrevo.sdk.DeviceInformation.IsFinished()"));
        assertEquals(android.os.Build.MODEL, script.call("com.lanrevo.sdk.DeviceInformation.GetParams(\"device_name\")"));

        String deviceId = (String) script.call("com.privotix.unityplugin.NativeLogin.getDeviceID()");
        // no Android id among the gathered parameters and no advertising id here: both read "none"
        assertTrue(deviceId, deviceId.matches("and_[0-9a-f]{32}nonenone"));
        assertEquals(deviceId, script.call("com.privotix.unityplugin.NativeLogin.getDeviceID()"));
        // substring(4) drops "and_" and gives the identifier; substring(4, 36) keeps only the
        // 32-digit hash.
        assertEquals(deviceId.substring(4), script.call("com.privotix.unityplugin.NativeLogin.getDeviceUniqueIdentifier()"));
        assertEquals(deviceId.substring(4, 36), script.call("com.privotix.unityplugin.NativeLogin.getDeviceUniqueID()"));
        // The hash is the lowercase MD5 of the Android id set above, since the telephony id was
        // empty.
        assertEquals(HashUtils.MD5("5e1c0a4d9b7f2e36").toLowerCase(), deviceId.substring(4, 36));
        // The id without its prefix is stored under JsonDeviceID in the Unity preferences.
        assertEquals(deviceId.substring(4), UnityPlayerPrefs.getString(script.activity, "JsonDeviceID"));
        assertSame(script.activity, script.call("com.privotix.unityplugin.NativeLogin.getCurrentActivity()"));

        // init copies liblogin (here a downloaded one) into the private folder; start then finds no
        // loadable library and stops at the native call
        script.call("com.privotix.unityplugin.NativeLogin.init(true)");
        // init(true) leaves the login uninitialised while no downloaded library file exists.
        assertEquals(false, script.call("com.privotix.unityplugin.NativeLogin.isInitialized()"));
        script.call("loader = com.privotix.unityplugin.DynamicSOLoader.getInstance()");
        File download = new File((String) script.call("loader.getDynamicFilePath(\"liblogin\")"));
        download.getParentFile().mkdirs();
        // Creates an empty file at the download path, so the next init has a library to copy.
        assertTrue(download.createNewFile());
        script.call("com.privotix.unityplugin.NativeLogin.init(false)");
        assertEquals(true, script.call("com.privotix.unityplugin.NativeLogin.isInitialized()"));
        assertTrue(new File((String) script.call("loader.getApplibFilePath(\"liblogin\")")).exists());
        // The copy records the platform folder it used in shared preferences.
        assertEquals("armeabi-v7a/", Utile.GetSharedPreferences(script.activity, "__LastCopyPlatform__", ""));
        script.call("com.privotix.unityplugin.NativeLogin.start(\"" + deviceId + "\")");
        // The copied file is empty, so loading it fails and the loader reports false.
        assertFalse((Boolean) script.call("loader.loadDynamicLibrary(\"liblogin\")"));
    }
}
