/*
 * Gathers HTTPS troubleshooting data about the running Android device and returns it as JSON.
 * collectDeviceSSLInfo drives the work: it records build fields, the clock check, security
 * providers and TLS protocols, then merges the nested report from getDetailedCertificateInfo and
 * the patch-age check from isRecentSecurityPatch. The certificate report reads the system CA key
 * store twice, once for a capped sample and once for full expiry counts, and settles a single
 * hasIssues verdict. hasSystemCertificateIssues applies the count thresholds as a plain boolean,
 * and getApplicationContext finds the Application object by reflection with no Context passed in.
 */
package com.privotix.common.network.http;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSL相关设备配置信息采集工具类
 * 用于收集设备SSL证书、系统配置等信息用于诊断HTTPS连接问题
 */
public class SSLDiagnosticUtils {

    /**
     * 收集设备SSL相关配置信息
     * @return 设备SSL相关信息的JSON字符串
     */
    public static String collectDeviceSSLInfo() {
        // JSONObject.append wraps each value in a JSONArray, so these top-level keys come out as
        // one-element arrays, while certificateInfo below is added with put and stays a nested
        // object.
        JSONObject deviceInfo = new JSONObject();

        // Any exception here discards everything collected so far and the caller gets a string
        // starting with "diagnostic_error:" instead of JSON, so consumers must test that prefix
        // before parsing.
        try {
            // 基本设备信息
            deviceInfo.append("manufacturer", Build.MANUFACTURER);
            deviceInfo.append("model", Build.MODEL);
            deviceInfo.append("android_version", Build.VERSION.RELEASE);
            deviceInfo.append("sdk_int", String.valueOf(Build.VERSION.SDK_INT));

            // 系统时间诊断
            long currentTime = System.currentTimeMillis();
            deviceInfo.append("systemDateTime", new Date(currentTime).toString());
            deviceInfo.append("isSystemTimeValid", String.valueOf(isSystemTimeValid()));

            // 安全提供商信息
            deviceInfo.append("security_providers", Arrays.toString(Security.getProviders()));

            // 支持的TLS协议
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // An SSLContext must be initialised before its parameters can be read; the nulls
            // select the platform's default key managers, trust managers and random source.
            sslContext.init(null, null, null);
            deviceInfo.append("supported_protocols",
                Arrays.toString(sslContext.getSupportedSSLParameters().getProtocols()));

            // 系统版本安全补丁
            deviceInfo.append("security_patch", Build.VERSION.SECURITY_PATCH);

            // 详细证书存储诊断
            JSONObject certInfo = getDetailedCertificateInfo();
            // "unknown" appears only if the nested report comes back without a hasIssues key.
            deviceInfo.put("certificateInfo", certInfo);
            deviceInfo.append("hasSystemCertificateIssues", certInfo.optString("hasIssues", "unknown"));

            // 判断是否为新版本安全补丁
            deviceInfo.append("isRecentSecurityPatch", String.valueOf(isRecentSecurityPatch()));

        } catch (Exception e) {
            // 采集失败时返回错误信息
            return "diagnostic_error:" + e.getMessage();
        }

        return deviceInfo.toString();
    }

    /**
     * 获取详细的证书存储信息
     */
    public static JSONObject getDetailedCertificateInfo() {
        JSONObject certInfo = new JSONObject();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            // The key store must be loaded before size() or aliases() can be used; null arguments
            // mean no stream and no password.
            keyStore.load(null, null);

            int certCount = keyStore.size();
            // Count thresholds below: 0 gives "true", 1 to 49 gives "warning", 50 or more gives
            // "false"; for example 30 entries yield "warning" with reason
            // certificate_count_too_low. Later checks may overwrite this verdict.
            certInfo.put("certStoreSize", certCount);
            certInfo.put("certStoreAccessible", true);

            // 检查证书数量是否异常
            if (certCount == 0) {
                certInfo.put("hasIssues", "true");
                certInfo.put("issueReason", "certificate_store_empty");
            } else if (certCount < 50) { // 正常设备通常有100+证书
                certInfo.put("hasIssues", "warning");
                certInfo.put("issueReason", "certificate_count_too_low");
                certInfo.put("expectedCount", "100+");
            } else {
                certInfo.put("hasIssues", "false");
            }

            // 尝试读取一些证书信息
            JSONObject sampleCerts = new JSONObject();
            // Only entries that parse as X509Certificate advance count, so sampling stops after 20
            // parsed certificates; aliases that throw are still stored as "read_error:" strings,
            // so sampleCertificates can hold more than 20 keys while collectedCertCount stays at
            // most 20.
            Enumeration<String> aliases = keyStore.aliases();
            int count = 0;
            while (aliases.hasMoreElements() && count < 20) { // 只读取前20张证书作为样本
                String alias = aliases.nextElement();
                try {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;

                        JSONObject certDetail = new JSONObject();
                        certDetail.put("subject", x509Cert.getSubjectDN().getName());
                        certDetail.put("notBefore", x509Cert.getNotBefore().toString());
                        certDetail.put("notAfter", x509Cert.getNotAfter().toString());

                        // 检查证书是否过期
                        Date now = new Date();
                        // Validity is judged against the device clock, so a wrong system time
                        // shows up here as expired or not-yet-valid certificates.
                        boolean isExpired = x509Cert.getNotAfter().before(now);
                        boolean isNotYetValid = x509Cert.getNotBefore().after(now);
                        certDetail.put("isExpired", isExpired);
                        certDetail.put("isNotYetValid", isNotYetValid);

                        sampleCerts.put(alias, certDetail);
                        count++;
                    }
                } catch (Exception e) {
                    // 证书读取/解析失败
                    sampleCerts.put(alias, "read_error: " + e.getMessage());
                }
            }

            certInfo.put("sampleCertificates", sampleCerts);
            certInfo.put("collectedCertCount", count);

            // 统计证书过期情况
            Enumeration<String> allAliases = keyStore.aliases();
            Date now = new Date();
            int expiredCount = 0;
            int notYetValidCount = 0;

            while (allAliases.hasMoreElements()) {
                try {
                    String alias = allAliases.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;

                        if (x509Cert.getNotAfter().before(now)) {
                            expiredCount++;
                        }
                        if (x509Cert.getNotBefore().after(now)) {
                            notYetValidCount++;
                        }
                    }
                } catch (Exception e) {
                    // 跳过无法读取的证书
                }
            }

            certInfo.put("expiredCertCount", expiredCount);
            certInfo.put("notYetValidCertCount", notYetValidCount);

            // 如果过期证书数量过多，标记为问题
            if (expiredCount > certCount * 0.3) { // 超过30%过期
                // The 30% rule uses the full store size and replaces any earlier verdict,
                // including "warning": with 150 entries the limit is 45, so 46 expired
                // certificates set hasIssues to "true".
                certInfo.put("hasIssues", "true");
                certInfo.put("issueReason", "too_many_expired_certificates");
            }

        } catch (Exception e) {
            // Keys written before the failure stay in the object; these puts overwrite the flags
            // and record the exception's class and message.
            try {
                certInfo.put("certStoreAccessible", false);
                certInfo.put("hasIssues", "true");
                certInfo.put("issueReason", "certificate_store_access_error");
                certInfo.put("errorMessage", e.getMessage());
                certInfo.put("errorClass", e.getClass().getName());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        return certInfo;
    }

    /**
     * 检查系统时间是否有效
     */
    public static boolean isSystemTimeValid() {
        try {
            long currentTime = System.currentTimeMillis();
            // 检查时间是否在合理范围内 (2000年到2100年)
            long minValidTime = 946684800000L; // 2000-01-01 00:00:00 UTC
            long maxValidTime = 4102444800000L; // 2100-01-01 00:00:00 UTC

            // Both bounds are inclusive; a clock reading outside them returns false.
            return currentTime >= minValidTime && currentTime <= maxValidTime &&
                   currentTime <= System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000; // 不超过当前时间+1年
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查系统是否存在证书相关问题
     */
    public static boolean hasSystemCertificateIssues() {
        try {
            // 1. 检查证书存储是否为空或异常
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);

            int certCount = keyStore.size();
            if (certCount == 0) {
                return true; // 证书存储为空，严重问题
            }

            // 2. 检查证书数量是否过少
            if (certCount < 50) { // 正常设备通常有100+证书
                return true; // 可能存在问题
            }

            return false;
        } catch (Exception e) {
            return true; // 无法访问证书存储
        }
    }

    /**
     * 检查安全补丁日期是否较新 (1年内)
     */
    public static boolean isRecentSecurityPatch() {
        try {
            String securityPatch = Build.VERSION.SECURITY_PATCH;
            // The empty-string comparison comes first so a null value does not throw there; both
            // cases count as not recent.
            if ("".equals(securityPatch) || securityPatch == null) {
                return false;
            }

            // 解析安全补丁日期格式：YYYY-MM-DD
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date patchDate = sdf.parse(securityPatch);

            // The window is a fixed 365 days of milliseconds before now, and after() is strict, so
            // a patch parsed to exactly that instant counts as not recent; an unparsable value
            // lands in the catch and also returns false.
            Date oneYearAgo = new Date(System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000); // 1年前

            return patchDate.after(oneYearAgo);
        } catch (Exception e) {
            // 解析失败，可能是格式问题或系统版本较老
            return false;
        }
    }

    /**
     * Tries two reflective routes in turn and returns null when neither yields an Application, so
     * callers must handle null.
     */
    public static Context getApplicationContext() {
        // 方法1: 通过ActivityThread获取Application
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            // currentActivityThread is static, hence the null receiver; if it returns null, the
            // next invoke throws and control moves to the second route.
            Object thread = currentActivityThread.invoke(null);
            Method getApplication = activityThread.getMethod("getApplication");
            Context app = (Context) getApplication.invoke(thread);
            if (app != null) {
                return app;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 反射调用失败
        }

        // 方法2: 通过AppGlobals获取
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            Method getInitialApplication = appGlobals.getMethod("getInitialApplication");
            Context app = (Context) getInitialApplication.invoke(null);
            if (app != null) {
                return app;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 反射调用失败
        }

        // 无法获取Application实例
        return null;
    }
}
