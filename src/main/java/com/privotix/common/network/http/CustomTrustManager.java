/*
 * Validates server certificate chains for TLS in two steps: first against a key store holding one
 * certificate bundled as a raw resource, then against the platform's default trust store. Both
 * trust managers are built once in the constructor, which needs the application context from
 * SSLDiagnosticUtils to read the resource. A chain is accepted if either manager accepts it, and
 * client certificate checks are always refused.
 */
package com.privotix.common.network.http;

import android.content.res.Resources;
import android.util.Log;

import com.privotix.unityplugin.commonhttp.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
    private String mTag = "CustomTrustManager";

    private final X509TrustManager customTrustManager;
    private final X509TrustManager defaultTrustManager;

    public CustomTrustManager() throws Exception {
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trusted certificates.
        defaultTrustManagerFactory.init((KeyStore) null);
        defaultTrustManager = (X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0];

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store, to which only the bundled
        // certificate is added.
        keyStore.load(null, null);

        loadCertificateFromRaw(SSLDiagnosticUtils.getApplicationContext().getResources(), keyStore,
                "isrg_root_x1", R.raw.isrg_root_x1);

        TrustManagerFactory customTrustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        customTrustManagerFactory.init(keyStore);
        customTrustManager = (X509TrustManager) customTrustManagerFactory.getTrustManagers()[0];
    }

    /**
     * Errors while reading or parsing the certificate are logged and swallowed, so the constructor
     * continues with whatever the store holds.
     */
    private void loadCertificateFromRaw(Resources resources, KeyStore keyStore, String alias, int resId) {
        InputStream in = null;
        try {
            in = resources.openRawResource(resId);
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            keyStore.setCertificateEntry(alias, cert);
            Log.d(mTag, "CustomTrustManager, loadCertificateFromRaw"
                    + ", alias: " + alias);
        } catch (Exception e) {
            Log.e(mTag, "CustomTrustManager, loadCertificateFromRaw"
                    + ", Exception:" + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        throw new CertificateException("Not Support");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Chains issued under the bundled certificate pass here; any other chain falls through to
        // the default check.
        try {
            customTrustManager.checkServerTrusted(x509Certificates, authType);
            Log.d(mTag, "CustomTrustManager, checkServerTrusted, check customTrustManager success");
        } catch (CertificateException e) {
            try {
                defaultTrustManager.checkServerTrusted(x509Certificates, authType);
                Log.d(mTag, "CustomTrustManager, checkServerTrusted, check defaultTrustManager success");
            } catch (CertificateException e1) {
                Log.e(mTag, "CustomTrustManager, checkServerTrusted, check all failed :" + e1);
                // Only the default manager's exception is rethrown; the first failure is dropped.
                throw e1;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array is returned rather than the issuers of either trust manager.
        return new X509Certificate[0];
    }
}
