/*
 * Fetches a URL on a new thread, writes the body to filePath, decodes that file into a Bitmap and
 * reports the result once through the callback. The file is both the download target and the
 * decode source, and it is deleted whenever no bitmap results.
 */
package com.privotix.unityplugin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image to a file on a background thread, then hands the decoded bitmap to the callback
 * (null, with success false, when the download or the decoding fails).
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    public interface DownloadCallback {
        void OnFinish(boolean success, Bitmap bitmap);
    }

    public static void downloadImage(final String url, final String filePath, final int timeoutMs, final DownloadCallback callback) {
        // A fresh thread is started for each call, named after TAG; the callback runs on that
        // thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                File file = new File(filePath);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The same timeout bounds connecting and each single read, not the whole
                    // download.
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    try {
                        // Any status other than 200, including 204 or a redirect that was not
                        // followed, becomes an exception handled by the outer catch.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new java.io.IOException("HTTP " + connection.getResponseCode());
                        }
                        file.getParentFile().mkdirs();
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // decodeFile returns null for content that is not a decodable image, which is
                    // handled as a failure below.
                    bitmap = BitmapFactory.decodeFile(filePath);
                } catch (Throwable t) {
                    Log.e(TAG, "downloadImage, " + url + ", Throwable: " + t.toString());
                }
                if (bitmap == null) {
                    // a partial or undecodable file would be taken for the cached image next time
                    file.delete();
                }
                // success is true exactly when a bitmap was decoded.
                callback.OnFinish(bitmap != null, bitmap);
            }
        }, TAG).start();
    }
}
