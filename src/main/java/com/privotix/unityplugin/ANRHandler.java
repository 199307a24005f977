package com.privotix.unityplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A watchdog thread that posts a tick to the main thread and checks that it runs. When the main thread
 * has not run it for ANR_TIMEOUT_MS, the main thread's stack is kept as an ANR report ("anrTrace: ")
 * in the MLSDK cache file that APM writes as well; one report for each block.
 */
public class ANRHandler {
    private static final String TAG = "ANRHandler";
    private static final String FILE_NAME = "MLSDK-ANR.temp";
    // the time Android gives the main thread for an input event
    private static final long ANR_TIMEOUT_MS = 5000;
    private static final long CHECK_INTERVAL_MS = 100;

    private static ANRHandler sInstance;

    private boolean mDebug = false;
    private Context mContext;
    private Thread mWatchdog;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mTickPending = false;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTickPending = false;
        }
    };

    public static synchronized ANRHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ANRHandler();
        }
        return sInstance;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized void install(Context context) {
        mContext = context.getApplicationContext();
        if (mWatchdog != null) {
            return;
        }
        mWatchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "MLSDK-ANRWatchdog");
        mWatchdog.setDaemon(true);
        mWatchdog.start();
    }

    public String getANRInfo(boolean getAll) {
        return ExceptionHandlerManager.readReport(mContext, FILE_NAME, getAll);
    }

    private void watch() {
        // counted in check intervals rather than read from a clock
        long pendingChecks = 0;
        while (true) {
            if (!mTickPending) {
                pendingChecks = 0;
                mTickPending = true;
                mMainHandler.post(mTick);
            } else if (++pendingChecks * CHECK_INTERVAL_MS == ANR_TIMEOUT_MS) {
                Thread main = Looper.getMainLooper().getThread();
                StringBuilder trace = new StringBuilder("anrTrace: \n");
                trace.append("main thread blocked for ").append(ANR_TIMEOUT_MS).append(" ms\n");
                for (StackTraceElement element : main.getStackTrace()) {
                    trace.append("\tat ").append(element).append('\n');
                }
                try {
                    ExceptionHandlerManager.saveReport(mContext, FILE_NAME, main, trace.toString());
                } catch (Throwable t) {
                    Log.e(TAG, "watch, save Throwable: " + t.toString());
                }
                if (mDebug) {
                    Log.d(TAG, "watch, ANR: " + trace);
                }
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
