/*
 * Receives Firebase Cloud Messaging callbacks for the app. For a data message it stamps the
 * payload with the receive date and epoch seconds and hands it to SDKReportManager. When the
 * payload has a title, it shows a high-priority notification, using an image cached under the
 * external files directory or downloaded first. It then forwards the raw message to registered
 * message listeners. New registration tokens go to token listeners, and both listener lists are
 * static and shared across service instances.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.privotix.unityplugin.utils.ImageDownloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener lists are static, so registrations made before the service is created still receive
 * callbacks. The game's thread changes them while the service's thread walks them, so each walk
 * goes over a snapshot.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";
    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new CopyOnWriteArrayList<>();
    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new CopyOnWriteArrayList<>();

    /**
     * Null is ignored and a listener already present is not added again, so each one is notified
     * once per event.
     */
    public static void addTokenListener(IFirebaseTokenRefreshedCallback listener) {
        if (listener == null) {
            return;
        }
        if (!mTokenRefreshedCallbackList.contains(listener)) {
            mTokenRefreshedCallbackList.add(listener);
        }
    }

    /**
     * Null or unregistered listeners are ignored.
     */
    public static void removeTokenListener(IFirebaseTokenRefreshedCallback listener) {
        if (listener == null) {
            return;
        }
        if (mTokenRefreshedCallbackList.contains(listener)) {
            mTokenRefreshedCallbackList.remove(listener);
        }
    }

    public static void addMessageListener(IFirebaseMessageReceivedCallback listener) {
        if (listener == null) {
            return;
        }
        if (!mFirebaseMessageReceivedCallbackList.contains(listener)) {
            mFirebaseMessageReceivedCallbackList.add(listener);
        }
    }

    public static void removeMessageListener(IFirebaseMessageReceivedCallback listener) {
        if (listener == null) {
            return;
        }
        if (mFirebaseMessageReceivedCallbackList.contains(listener)) {
            mFirebaseMessageReceivedCallbackList.remove(listener);
        }
    }

    /**
     * Called when the FCM registration token is generated or updated; forwards it to the token listeners.
     */
    @Override
    public void onNewToken(String token) {
        onTokenRefreshedNotify("onNewToken", token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageReceived, messageType: " + remoteMessage.getMessageType()
                    + ", messageId: " + remoteMessage.getMessageId()
                    + ", sentTime: " + remoteMessage.getSentTime()
                    + ", from: " + remoteMessage.getFrom()
                    + ", to: " + remoteMessage.getTo()
                    + ", ttl: " + remoteMessage.getTtl());
        }

        try {
            // The two put calls below write into this map; if it rejects writes, the empty catch
            // swallows the throw, the report is skipped, and display handling continues.
            final Map<String, String> datas = remoteMessage.getData();
            if (datas != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
                }

                //save fcm report
                if (datas != null) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The date uses the device's default time zone in yyyy-MM-dd form.
                        datas.put("payload_logymd",dateFormat.format(new Date()));
                        // Milliseconds divided by 1000 with truncation, so 12,999 ms becomes "12".
                        datas.put("payload_receive_time", String.valueOf(System.currentTimeMillis()/1000));
                        SDKReportManager.getInstance().reportFCMPush(this, datas);
                    }catch (Throwable t){
                    }
                }

                // Only a "title" key is checked here; ShowLocalHighNotification also requires
                // "body" and "channel_id".
                boolean bShow = datas.containsKey("title");
                if (bShow) {
                    boolean hasImage = datas.containsKey("image");
                    if (hasImage) {
                        String imgUrl = datas.get("image");
                        // The cache file name is the text after the last '/'. Example:
                        // "a/b/pic.png" gives "pic.png"; a value with no '/' gives index -1, so
                        // substring(0) keeps the whole string.
                        int index = imgUrl.lastIndexOf('/');
                        String fileName = imgUrl.substring(index+1);
                        String filePath = getExternalFilesDir("") + "/notification/" + fileName;
                        File file = new File(filePath);
                        // A file already on disk is decoded and shown at once, with no download.
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            ShowLocalHighNotification(datas, bitmap);
                        } else {
                            //download image, then show the notification
                            ImageDownloader.downloadImage(imgUrl, filePath, 5*1000, new ImageDownloader.DownloadCallback() {
                                @Override
                                public void OnFinish(boolean success, Bitmap bitmap) {
                                    // Runs whether or not the download succeeded; a null bitmap
                                    // falls back to the big-text style.
                                    ShowLocalHighNotification(datas, bitmap);
                                    // Recycled only after ShowLocalHighNotification has returned,
                                    // by which point it has either posted the notification or
                                    // skipped it.
                                    if (bitmap != null) bitmap.recycle();
                                }
                            });
                        }
                    } else {
                        ShowLocalHighNotification(datas, null);
                    }
                }

                // Logged again after the payload_logymd and payload_receive_time keys were added.
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
                }
            }

            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // The notification payload is only logged here, never displayed by this code.
            if (notification != null) {
                if (Utile.isDebug()) {
                    String title = notification.getTitle();
                    String body = notification.getBody();
                    String icon = notification.getIcon();
                    String sound = notification.getSound();

                    String tag = notification.getTag();
                    String color = notification.getColor();

                    String clickAction = notification.getClickAction();
                    Uri link = notification.getLink();

                    String strLog = "";
                    strLog += ", title: " + title;
                    strLog += ", body: " + body;
                    strLog += ", icon: " + icon;
                    strLog += ", sound: " + sound;
                    strLog += ", tag: " + tag;
                    strLog += ", color: " + color;
                    strLog += ", clickAction: " + clickAction;
                    strLog += ", link: " + link;
                    Utile.LogDebug(TAG, "onMessageReceived, notification" + strLog);
                }
            }

            // The image download path is asynchronous, so listeners may run before that
            // notification appears.
            onMessageReceivedNotify(remoteMessage);
        } catch (Throwable t) {
            t.printStackTrace();
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onMessageReceived, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Does nothing while the app is in the foreground or below Android O (API 26). It also does
     * nothing unless the payload has title, body and channel_id. The channel id both names the
     * notification channel and is passed to PushNotification to build the tap intent.
     */
    public void ShowLocalHighNotification(final Map<String, String> datas, Bitmap bitMap) {
        try {
            if (Utile.isAppInForeground(this, getPackageName())) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (datas.containsKey("title") && datas.containsKey("body") && datas.containsKey("channel_id")) {
                    String title = datas.get("title");
                    String body = datas.get("body");
                    String channelId = datas.get("channel_id");
                    // Looks up a drawable named "not" by name; getIdentifier returns 0 when no
                    // such resource exists.
                    int icon = getResources().getIdentifier("not", "drawable", getPackageName());
                    PendingIntent pendingIntent = PushNotification.getHandleNotificationPendingIntent(this, channelId);
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), channelId);
                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setTicker(title)
                            .setChannelId(channelId)
                            .setSmallIcon(icon) //set icon
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                    // With an image, the bitmap serves as both the large icon and the expanded
                    // picture. Without one, the expanded view shows the full body text.
                    if (bitMap != null) {
                        notification.setLargeIcon(bitMap);
                        notification.setStyle(
                            new NotificationCompat.BigPictureStyle().
                                bigPicture(bitMap).
                                bigLargeIcon(bitMap));
                        manager.notify(PushNotification.incNotifacationId(), notification.build());
                    } else {
                        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                        manager.notify(PushNotification.incNotifacationId(), notification.build());
                    }
                }
                else {
                    // A payload missing any of the three keys is dropped and logged only in debug.
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG,"ShowLocalNotification, error : " + datas);
                    }
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG,"ShowLocalNotification, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Called when the FCM server deletes pending messages.
     */
    @Override
    public void onDeletedMessages() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onDeletedMessages");
        }
    }

    /**
     * Called to indicate successful dispatch of an upstream message by the Firebase Cloud Messaging SDK.
     */
    @Override
    public void onMessageSent(String msgId) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageSent, msgId: " + msgId);
        }
    }

    /**
     * Called when Firebase Cloud Messaging reports an error sending an upstream message.
     */
    @Override
    public void onSendError(String msgId, Exception exception) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSendError, msgId: " + msgId + ", exception: " + exception.toString());
        }
    }

    /**
     * Each non-null listener receives the fixed label "onNewToken" along with the token.
     */
    private void onTokenRefreshedNotify(String switchValue, String token) {
        for (IFirebaseTokenRefreshedCallback callback : mTokenRefreshedCallbackList) {
            if (callback != null) {
                callback.onNotify("onNewToken", token);
            }
        }
    }

    /**
     * Listeners receive the RemoteMessage itself rather than the stamped data map.
     */
    private void onMessageReceivedNotify(RemoteMessage message) {
        for (IFirebaseMessageReceivedCallback callback : mFirebaseMessageReceivedCallbackList) {
            if (callback != null) {
                callback.onNotify(message);
            }
        }
    }
}
