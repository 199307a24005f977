/*
 * Opens a URL in a Custom Tab and stays beneath it, finishing when the tab is closed or a redirect
 * arrives. onCreate launches the tab and registers a local receiver for the redirect action. That
 * receiver restarts this activity with REFRESH_ACTION, which onNewIntent turns into a
 * DESTROY_ACTION broadcast and a finish. shouldCloseCustomTab lets onResume skip the first resume
 * and finish on a later one, and onDestroy reports the close through CustomTabManager.
 */
package com.privotix.mlpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CustomTabActivity extends Activity {

    private BroadcastReceiver redirectReceiver;
    private boolean shouldCloseCustomTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent carrying the redirect action launches no tab; the activity finishes at once.
        if (RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION.equals(getIntent().getAction())) {
            finish();
            return;
        }

        // Only a fresh start launches the tab and registers the receiver; a re-created instance
        // skips both.
        if (savedInstanceState == null) {
            redirectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent activityIntent = new Intent(CustomTabActivity.this, CustomTabActivity.class);
                    activityIntent.setAction(REFRESH_ACTION);
                    // CLEAR_TOP with SINGLE_TOP clears activities above the existing instance in
                    // its task and hands the intent to onNewIntent instead of creating a new
                    // activity.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(activityIntent);
                }
            };

            String url = getIntent().getStringExtra("url");

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
            // Cleared so the resume right after onCreate does not finish; onResume sets it back to
            // true.
            shouldCloseCustomTab = false;

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(redirectReceiver,
                            new IntentFilter(RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (REFRESH_ACTION.equals(intent.getAction())) {
            Intent destroyIntent = new Intent(RedirectActivity.DESTROY_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(destroyIntent);
            unregisterAndFinish();
            return;
        }
        if (RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            unregisterAndFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True on any resume after the first, when the activity returns to the foreground from
        // behind the tab.
        if (shouldCloseCustomTab) {
            unregisterAndFinish();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An activity that the system destroys without finishing leaves no receiver behind.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        CustomTabManager.OnCallback(CustomTabManager.ACTION_CUSTOM_TAB_CLOSE, "");
    }

    private void unregisterAndFinish() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        finish();
    }

    public final static String REFRESH_ACTION = "CustomTabActivity.action_refresh";
}
