/*
 * Shows a barrage view through Script, adds two entries, taps the second row with a touch down and
 * up, and presses the copy button in the popup the tap opened. The messages sent to Unity are then
 * read back from captured standard output and compared field by field. Standard output is restored
 * in a finally block, so a failure does not keep it redirected.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class DanmakuClickListenerTest {
    /**
     * Finds the first output line with the prefix and parses the rest as JSON. When no line
     * matches, an empty object is parsed, so the test fails on the field comparison rather than on
     * a null.
     */
    private static JSONObject sent(ByteArrayOutputStream out, String prefix) throws Exception {
        String line = out.toString().lines().filter(l -> l.startsWith(prefix)).findFirst().orElse(prefix + "{}");
        return new JSONObject(line.substring(prefix.length()));
    }

    /**
     * A TreeMap sorts the keys, so toString gives a fixed order no matter how the JSON object
     * orders them. getString turns numbers into text, for example danmakuId 2 becomes "2".
     */
    private static String fields(JSONObject json) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.getString(key));
        }
        return fields.toString();
    }

    @Test
    public void aClickTellsTheGameAndThePopupCopiesThroughTheStart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Redirected before Script is created, so the messages Script prints go into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            new Script(System.out).run(Arrays.asList(
                    "com.privotix.unityplugin.BarrageManager.Show(\"Barrage\")",
                    "com.privotix.unityplugin.BarrageManager.AddBarrage(\"first\", \"u1\")",
                    "com.privotix.unityplugin.BarrageManager.AddBarrage(\"hello\", \"u2\")"));
            // the player taps the second row
            View view = BarrageManager.mWrapper.mDanmakuView.getView();
            long now = SystemClock.uptimeMillis();
            // A down and an up with the same time and position form a quick tap rather than a long
            // press.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 60, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 60, 0));
            // The latest popup is the one the tap on the row opened.
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(com.weltara.sdk.danmaku.R.id.imageButtonCopy).performClick();
        } finally {
            System.setOut(stdout);
        }
        JSONObject clicked = sent(out, "UnitySendMessage Barrage OnBarrageClicked ");
        // The click message carries the tapped row's text and the user hash it was added with.
        assertEquals("{text=hello, type=click, userHash=u2}", fields(clicked));
        JSONObject copied = sent(out, "UnitySendMessage Barrage OnAccessActivityEvent ");
        // The second entry added has id 2, and the copy event carries its text.
        assertEquals("{actionType=copyBarrage, danmakuId=2, text=hello}", fields(copied));
        // The copy also records in static fields that it came from the popup and which item was
        // copied.
        assertTrue(BarrageManager.fromPopup && BarrageManager.copyItem.text.equals("hello"));
    }
}
