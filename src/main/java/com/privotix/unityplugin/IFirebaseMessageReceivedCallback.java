package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Told each message that FCM delivers.
 */
public interface IFirebaseMessageReceivedCallback {
    void onNotify(RemoteMessage message);
}
