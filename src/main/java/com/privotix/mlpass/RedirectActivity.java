package com.privotix.mlpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The page that the sign-in page redirects to (its intent filter is in the manifest). It hands the
 * redirect URL to the game, tells CustomTabActivity that the redirect arrived, and finishes.
 */
public class RedirectActivity extends Activity {
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "RedirectActivity.action_customTabRedirect";
    public static final String DESTROY_ACTION = "RedirectActivity.action_destroy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getDataString();
        CustomTabManager.OnCallback(CustomTabManager.ACTION_REDIRECT_ACTIVITY_REDIRECT, url == null ? "" : url);

        Intent broadcast = new Intent(CUSTOM_TAB_REDIRECT_ACTION);
        broadcast.putExtra("url", url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        finish();
    }
}
