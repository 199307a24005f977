/*
 * Reads the private customTrustManager field by reflection to check that it accepts exactly one
 * issuer, the root named below, and that a chain holding only that root passes checkServerTrusted.
 * It then parses the JSON that collectDeviceSSLInfo returns and checks two of its keys.
 */
package com.privotix.common.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class CustomTrustManagerTest {
    @Test
    public void holdsTheIsrgRootAndReportsTheDevice() throws Exception {
        Script script = new Script(new PrintStream(new ByteArrayOutputStream(), true));
        CustomTrustManager manager = (CustomTrustManager) script.call("new com.privotix.common.network.http.CustomTrustManager()");
        Field field = CustomTrustManager.class.getDeclaredField("customTrustManager");
        field.setAccessible(true);
        X509Certificate[] roots = ((X509TrustManager) field.get(manager)).getAcceptedIssuers();
        assertEquals(1, roots.length);
        // The RFC 1779 form may quote values, so quotes are stripped before comparing.
        assertEquals("CN=ISRG Root X1, O=Internet Security Research Group, C=US", roots[0].getSubjectX500Principal().getName(
                javax.security.auth.x500.X500Principal.RFC1779).replace("\"", ""));
        // a chain that ends in the root is trusted
        manager.checkServerTrusted(roots, "RSA");

        JSONObject report = new JSONObject((String) script.call("com.privotix.common.network.http.SSLDiagnosticUtils.collectDeviceSSLInfo()"));
        // sdk_int is an array whose first entry is the API level the test runs at.
        assertEquals("35", report.getJSONArray("sdk_int").getString(0));
        assertTrue(report.has("certificateInfo"));
    }
}
