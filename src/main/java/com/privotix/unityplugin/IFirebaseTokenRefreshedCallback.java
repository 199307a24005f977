package com.privotix.unityplugin;

/**
 * Told each new FCM registration token: onNotify("onNewToken", token).
 */
public interface IFirebaseTokenRefreshedCallback {
    void onNotify(String switchValue, String token);
}
