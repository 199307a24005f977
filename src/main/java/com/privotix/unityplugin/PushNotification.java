package com.privotix.unityplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The notifications that push messages post: their ids, and the intent that opens the game when one
 * is tapped.
 */
public class PushNotification {
    private static int mNotificationId = 0;

    public static synchronized int incNotifacationId() {
        return ++mNotificationId;
    }

    public static PendingIntent getHandleNotificationPendingIntent(Context context, String channelId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent().setPackage(context.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("channel_id", channelId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
