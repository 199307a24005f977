/*
 * Checks where the native video layout places its texture view in each display mode. The helper
 * sets a mode, measures the layout with exact specs for a window size, lays it out from the
 * origin, and reports the video's bounds together with whether child 0, the backdrop, is visible.
 * A single video size serves every case.
 */
package com.privotix.mlsdk.videoplayer.fullscreen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GMVideoNativeLayoutTest {
    @Test
    public void theVideoFrameFollowsTheDisplayMode() {
        GMVideoNativeLayout layout = new GMVideoNativeLayout(Robolectric.buildActivity(Activity.class).setup().get());
        layout.setVideoSize(2000, 1000);
        // The second size has zero width, and every expected frame below still uses the 2:1 ratio
        // from the first call, so this call must leave the stored size as it was.
        layout.setVideoSize(0, 5);
        // mode, window, then the video's frame: left, top, width, height; the backdrop shows but in stretch
        assertEquals("200,0 2000x1000 backdrop", frame(layout, GMVideoNativeLayout.MODE_ASPECT_FIT, 2400, 1000));
        // Fit on a 1080x2400 portrait window: the width limits, so the height is 1080/2 = 540,
        // centred at (2400-540)/2 = 930.
        assertEquals("0,930 1080x540 backdrop", frame(layout, GMVideoNativeLayout.MODE_ASPECT_FIT, 1080, 2400));
        // Fill covers the window: width 2400 gives height 1200, and the overflow is split to top
        // (1000-1200)/2 = -100.
        assertEquals("0,-100 2400x1200 backdrop", frame(layout, GMVideoNativeLayout.MODE_ASPECT_FILL, 2400, 1000));
        // Fill covers the height: 2400 gives width 4800, and the left edge is (1080-4800)/2 =
        // -1860.
        assertEquals("-1860,0 4800x2400 backdrop", frame(layout, GMVideoNativeLayout.MODE_ASPECT_FILL, 1080, 2400));
        assertEquals("0,0 2400x1000 none", frame(layout, GMVideoNativeLayout.MODE_STRETCH, 2400, 1000));
        // Mode 7 is not a defined mode and gives the same frame as fit.
        assertEquals("200,0 2000x1000 backdrop", frame(layout, 7, 2400, 1000));
    }

    /**
     * Each call re-measures and re-lays out, so results depend only on the mode and window passed
     * in, not on earlier calls.
     */
    private static String frame(GMVideoNativeLayout layout, int mode, int width, int height) {
        layout.setDisplayMode(mode);
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
        View video = layout.getTextureView();
        return video.getLeft() + "," + video.getTop() + " " + video.getWidth() + "x" + video.getHeight()
                + (layout.getChildAt(0).getVisibility() == View.VISIBLE ? " backdrop" : " none");
    }
}
