/*
 * Writes SDK log lines to logcat through BaseUtil and to a file, msdk.log, appended under the
 * default Activity's files directory. initXLog can only open the file once BaseUtil has a default
 * Activity; until then d and e reach logcat only. Each file line holds a timestamp, level, module,
 * message and optional extra.
 */
package com.cynorix.msdk.core.xlog;

import android.app.Activity;
import android.util.Log;

import com.cynorix.msdk.core.util.BaseUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MSDK 日志文件 files/msdk_xlog/msdk.log，同时写 logcat
 */
public class XLogger {
    private static final String TAG = "[MSDK]XLogger";
    private static final XLogger INSTANCE = new XLogger();

    private Writer writer;

    public static XLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void initXLog() {
        Activity activity = BaseUtil.getDefaultActivity();
        // Returning early when no Activity is set yet leaves writer null, so a later call can
        // still open the file; a failed open also leaves it null for a retry.
        if (writer != null || activity == null) {
            return;
        }
        try {
            File dir = new File(activity.getFilesDir(), "msdk_xlog");
            dir.mkdirs();
            writer = new FileWriter(new File(dir, "msdk.log"), true);
        } catch (Exception e) {
            Log.e(TAG, "initXLog: " + e.toString());
        }
    }

    /**
     * Synchronized on the single instance, as initXLog is, so lines from several threads never
     * interleave and never see a half-opened writer.
     */
    private synchronized void write(String level, String module, String msg, String extra) {
        if (writer == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + " " + module + " " + msg + (extra == null ? "" : " " + extra) + "\n");
            // Flushing after every line keeps the file complete up to the last call if the process
            // dies.
            writer.flush();
        } catch (Exception e) {
            Log.e(TAG, "write: " + e.toString());
        }
    }

    public static void d(String module, String msg) {
        d(module, msg, null);
    }

    public static void d(String module, String msg, String extra) {
        BaseUtil.MSDKLogD(TAG, module + " " + msg);
        INSTANCE.write("D", module, msg, extra);
    }

    public static void e(String module, String msg, String extra) {
        BaseUtil.MSDKLogE(TAG, module + " " + msg);
        INSTANCE.write("E", module, msg, extra);
    }
}
