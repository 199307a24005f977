package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Keeps the report of an uncaught exception in the MLSDK cache file that APM writes as well, so that
 * the next start can read it, then hands the exception on to the handler that was installed before.
 * Only the latest report is kept. A report is "time: ", "thread: ", "stackTrace: " with the
 * exception's trace, then "allThreads: " with the other threads' stacks, which only getAll returns.
 */
public class ExceptionHandlerManager {
    private static final String TAG = "ExceptionHandlerManager";
    private static final String FILE_NAME = "MLSDK-UncaughtException.temp";
    private static final String ALL_THREADS = "\nallThreads: \n";

    private static boolean mDebug = false;
    private static Context mContext;

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    public static void Install(Context context) {
        mContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Written before handing on: the previous handler usually ends the process.
                    saveReport(mContext, FILE_NAME, thread, "stackTrace: \n" + Log.getStackTraceString(throwable));
                } catch (Throwable t) {
                    Log.e(TAG, "uncaughtException, save Throwable: " + t.toString());
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
        if (mDebug) {
            Log.d(TAG, "Install, previous handler: " + previousHandler);
        }
    }

    public static String GetUncaughtException(boolean getAll) {
        return readReport(mContext, FILE_NAME, getAll);
    }

    static void saveReport(Context context, String fileName, Thread thread, String trace) throws Exception {
        StringBuilder report = new StringBuilder();
        report.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append('\n');
        report.append("thread: ").append(thread.getName()).append('\n');
        report.append(trace);
        report.append(ALL_THREADS);
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == thread) {
                continue;
            }
            report.append('"').append(entry.getKey().getName()).append("\"\n");
            for (StackTraceElement element : entry.getValue()) {
                report.append("\tat ").append(element).append('\n');
            }
        }
        File dir = new File(Utile.GetCacheDir(context, "MLSDK"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (mDebug) {
            Log.d(TAG, "saveReport, " + fileName + ": " + report.length() + " chars");
        }
    }

    /**
     * The kept report, "" when there is none. Without getAll the other threads' stacks are left out.
     */
    static String readReport(Context context, String fileName, boolean getAll) {
        if (context == null) {
            return "";
        }
        File file = new File(Utile.GetCacheDir(context, "MLSDK"), fileName);
        try {
            if (!file.exists()) {
                return "";
            }
            String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int end = report.indexOf(ALL_THREADS);
            return getAll || end < 0 ? report : report.substring(0, end);
        } catch (Throwable t) {
            Log.e(TAG, "readReport, Throwable: " + t.toString());
        }
        return "";
    }
}
