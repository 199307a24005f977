/*
 * Checks that the crash APM app id string resource resolves to "apm-app-id" in the test
 * application.
 */
package com.welteren.crashlytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void readsTheApmStringAtItsCommittedId() {
        Context context = RuntimeEnvironment.getApplication();
        // Looked up through the generated R class, so a changed resource id or value fails here.
        assertEquals("apm-app-id", context.getString(R.string.mlsdk_crash_apm_appid));
    }
}
