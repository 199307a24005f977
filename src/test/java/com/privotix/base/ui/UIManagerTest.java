/*
 * Loads a layout through UIManager into the activity's content view, checks that a second load
 * gives back the same view, that unloading detaches it and returns true, and that a second unload
 * returns false.
 */
package com.privotix.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class UIManagerTest {
    // a layout that res/ holds for another job: the danmaku popup
    private static final int LAYOUT = com.weltara.sdk.danmaku.R.layout.popuplayout;

    @Test
    public void loadsALayoutOntoTheContentOnceAndUnloadsIt() throws Exception {
        Script script = new Script(System.out);
        script.call("ui = com.privotix.base.ui.UIManager.getInstance()");
        View view = (View) script.call("ui.loadUI(@activity, " + LAYOUT + ")");
        assertTrue(view instanceof LinearLayout);
        // The view is added directly under the android.R.id.content frame.
        assertSame(script.activity.findViewById(android.R.id.content), view.getParent());
        // A second load returns the view already attached, not a new inflation.
        assertSame(view, script.call("ui.loadUI(@activity, " + LAYOUT + ")"));
        assertEquals(true, script.call("ui.unloadUI(@activity, " + LAYOUT + ")"));
        assertNull(view.getParent());
        assertEquals(false, script.call("ui.unloadUI(@activity, " + LAYOUT + ")"));
    }
}
