/*
 * Keeps one inflated view per layout resource id and attaches it over an activity's content,
 * through a lazily created process-wide singleton. loadUI and unloadUI can be called from a worker
 * thread or the UI thread. Each posts its view work to the activity's UI thread and blocks the
 * caller on a latch for up to one second until that work finishes. The id-to-view map is the state
 * the two share: loadUI fills it on the UI thread, and unloadUI takes the entry out before posting
 * removal. Views are keyed only by id, not by activity.
 */
package com.privotix.base.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UIManager {
    private static final String TAG = "UIManager";
    private static boolean mLoggable = false;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile UIManager mInstance = null;

    /**
     * A concurrent map, because the calling thread reads and removes entries while the UI thread
     * inserts them.
     */
    private Map<Integer, View> mViews = new ConcurrentHashMap<>();

    private UIManager() {
    }

    public static UIManager getInstance() {
        if (mInstance == null) {
            synchronized (UIManager.class) {
                if (mInstance == null) {
                    mInstance = new UIManager();
                }
            }
        }
        return mInstance;
    }

    public View loadUI(final Activity activity, final int id) {
        return loadUI(activity, id, null);
    }

    public View loadUI(final Activity activity, final int id, final FrameLayout.LayoutParams params) {
        // An id already present is returned as is, even when its view was attached to a different
        // activity.
        if (mViews.containsKey(id)) {
            if (mLoggable) {
                Log.d(TAG, "loadUI"
                        + ", activity: " + activity.toString()
                        + ", id: " + id
                        + ", exist");
            }
            return mViews.get(id);
        }

        // Counted down once the posted work ends, whether inflation succeeded or threw.
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            // When this is called on the UI thread itself, runOnUiThread runs the task
            // immediately, so the latch is already released before the wait.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A load posted while an earlier one for the same id was still running
                        // (its caller's wait ran out) adds nothing more.
                        if (mViews.containsKey(id)) {
                            return;
                        }
                        // Inflated without a root, so the layout's own root parameters are dropped
                        // and the parameters chosen below apply.
                        View view = activity.getLayoutInflater().inflate(id, null);
                        mViews.put(id, view);
                        // Null params means the view is stretched over the full content area.
                        if (params == null) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            activity.addContentView(view, layoutParams);
                        } else {
                            activity.addContentView(view, params);
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "loadUI"
                                + ", activity: " + activity.toString()
                                + ", id: " + id
                                + ", run"
                                + ", Throwable: " + throwable.toString());
                    } finally {
                        latch.countDown();
                    }
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "loadUI"
                    + ", activity: " + activity.toString()
                    + ", id: " + id
                    + ", Throwable: " + throwable.toString());
        }
        try {
            // An interrupted or timed-out wait is ignored; the result is whatever the map holds at
            // that moment.
            latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
        }

        // Null if inflation failed or had not finished within the one-second wait.
        View ret = mViews.get(id);
        if (mLoggable) {
            Log.d(TAG, "loadUI"
                    + ", activity: " + activity.toString()
                    + ", id: " + id
                    + ", ret: " + ret);
        }
        return ret;
    }

    public boolean unloadUI(final Activity activity, final int id) {
        if (!mViews.containsKey(id)) {
            if (mLoggable) {
                Log.w(TAG, "unloadUI"
                        + ", activity: " + activity.toString()
                        + ", id: " + id
                        + ", not exist");
            }
            return false;
        }

        // Removed from the map before the UI thread detaches it, so a later loadUI for the same id
        // inflates a fresh view rather than returning this one.
        final View view = mViews.remove(id);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A view that has no parent makes this throw; the error is logged, and the
                        // map entry stays removed.
                        ViewGroup viewGroup = (ViewGroup) view.getParent();
                        viewGroup.removeView(view);

                        if (mLoggable) {
                            Log.d(TAG, "unloadUI"
                                    + ", activity: " + activity.toString()
                                    + ", id: " + id
                                    + ", view: " + view.toString());
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "unloadUI"
                                + ", activity: " + activity.toString()
                                + ", id: " + id
                                + ", run"
                                + ", Throwable: " + throwable.toString());
                    } finally {
                        latch.countDown();
                    }
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "unloadUI"
                    + ", activity: " + activity.toString()
                    + ", id: " + id
                    + ", Throwable: " + throwable.toString());
        }
        try {
            latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
        }

        // True means only that the id was tracked; it does not report whether detaching on the UI
        // thread succeeded.
        return true;
    }
}
