/*
 * Serves a 4x3 PNG from a local MockWebServer and points the report manager at a local socket. It
 * marks the game as backgrounded and feeds the messaging service a new token and a data message
 * through Script. It then checks the proxy listener calls, the posted notification and its
 * bitmaps, the image request path, and the report frame sent over the socket. The second test
 * serves a 404 for the image and checks that no thread ends with an uncaught throwable.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.privotix.common.report.ReportManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import host.Script;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void tokenAndDataMessageReachTheGameThroughTheStart() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 image makes the later size checks show that the bitmaps come from this download.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // Port 0 lets the system choose a free port; the URL built later includes it.
        images.start(InetAddress.getByName("127.0.0.1"), 0);
        // A backlog of 1 is enough for the single report connection, and the 5 s timeout makes
        // accept fail instead of hanging when no report is sent.
        ServerSocket reports = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        reports.setSoTimeout(5000);
        ReportManager.Init("127.0.0.1", reports.getLocalPort());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Script script = new Script(System.out);
            // the game is in the background
            ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
            game.processName = script.activity.getPackageName();
            game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            // Only this process is listed, so the service sees the game as not in the foreground.
            shadowOf((ActivityManager) script.activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
            // The JavaProxy listeners print each call as the interface, the method and its
            // arguments; the final wait gives the image download and notification time to finish.
            script.run(Arrays.asList(
                    "tokens = host.JavaProxy.of(\"com.privotix.unityplugin.IFirebaseTokenRefreshedCallback\")",
                    "com.privotix.unityplugin.MyFirebaseMessagingService.addTokenListener(tokens)",
                    "svc = new com.privotix.unityplugin.MyFirebaseMessagingService()",
                    "svc.attachBaseContext(@context)",
                    "svc.onNewToken(\"t1\")",
                    "messages = host.JavaProxy.of(\"com.privotix.unityplugin.IFirebaseMessageReceivedCallback\")",
                    "com.privotix.unityplugin.MyFirebaseMessagingService.addMessageListener(messages)",
                    "message = new com.google.firebase.messaging.RemoteMessage$Builder(\"game@fcm.googleapis.com\")",
                    "message.addData(\"title\", \"Hi\")",
                    "message.addData(\"body\", \"Hello\")",
                    "message.addData(\"channel_id\", \"news\")",
                    "message.addData(\"image\", \"" + images.url("/pic.png") + "\")",
                    "built = message.build()",
                    "svc.onMessageReceived(built)",
                    "wait 500"));
        } finally {
            System.setOut(stdout);
        }
        // The newlines around the line make sure the whole printed line matches, not just part of
        // a longer one.
        assertTrue(out.toString(), out.toString().contains("\nJavaProxy IFirebaseTokenRefreshedCallback.onNotify [onNewToken, t1]\n"));
        // The message listener gets the RemoteMessage object itself, printed with its default
        // object text.
        assertTrue(out.toString(), out.toString().contains("\nJavaProxy IFirebaseMessageReceivedCallback.onNotify [com.google.firebase.messaging.RemoteMessage@"));

        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both the large icon and the expanded picture carry the downloaded 4x3 bitmap.
        Bitmap picture = notification.getLargeIcon().getBitmap();
        assertEquals(4, picture.getWidth());
        assertEquals(3, picture.getHeight());
        Bitmap expanded = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        assertEquals(4, expanded.getWidth());
        assertEquals(3, expanded.getHeight());
        // Confirms the service fetched the image from the URL given in the message.
        assertEquals("/pic.png", images.takeRequest().getPath());

        // Accept waits up to 5 s for the report connection, and readAllBytes reads until the
        // sender closes it.
        try (Socket report = reports.accept()) {
            String frame = new String(report.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The frame carries the push report type and the message's title in JSON.
            assertTrue(frame, frame.contains("|client_fcm_push|{") && frame.contains("\"title\":\"Hi\""));
        }
    }

    @Test
    public void aFailedImageDownloadEndsCleanly() throws Exception {
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setResponseCode(404));
        images.start(InetAddress.getByName("127.0.0.1"), 0);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Collects throwables that end any thread, including the downloader's; the handler is
        // reset in finally so later tests use the default again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            new Script(System.out).run(Arrays.asList(
                    "svc = new com.privotix.unityplugin.MyFirebaseMessagingService()",
                    "svc.attachBaseContext(@context)",
                    "message = new com.google.firebase.messaging.RemoteMessage$Builder(\"game@fcm.googleapis.com\")",
                    "message.addData(\"title\", \"Hi\")",
                    "message.addData(\"image\", \"" + images.url("/gone.png") + "\")",
                    "built = message.build()",
                    "svc.onMessageReceived(built)",
                    "wait 500"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // The request proves the download was tried and got the 404.
        assertEquals("/gone.png", images.takeRequest().getPath());
        // the downloader's thread ends without a throwable
        assertEquals(Collections.emptyList(), uncaught);
    }
}
