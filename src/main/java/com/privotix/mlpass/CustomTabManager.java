package com.privotix.mlpass;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.privotix.base.InvocationProxy;

public class CustomTabManager {
    private static InvocationProxy invocationProxy;
    public static final String ACTION_CUSTOM_TAB_CLOSE = "OnCustomTabClose";
    public static final String ACTION_REDIRECT_ACTIVITY_REDIRECT = "OnRedirectActivityLaunch";

    /**
     * Launch failures are logged and swallowed, so callers never see an error.
     */
    public static void openCustomTab(Activity activity, String url, String params){
        try {
            Intent intent = new Intent(activity, CustomTabActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("params", params);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e("CustomTabManager", "openCustomTab: "+e.getMessage() );
        }
    }

    public static void RegisterReceiver(InvocationProxy invocationProxy) {
        CustomTabManager.invocationProxy = invocationProxy;
    }
    public static void UnregisterReceiver(){
        CustomTabManager.invocationProxy = null;
    }
    /**
     * The proxy is read once, so an UnregisterReceiver call between the null check and the call
     * cannot null it. A successful invoke clears it, so each registration gets one callback; a proxy
     * registered during the invoke stays. If invoke throws, the proxy stays registered.
     */
    public static void OnCallback(String type, String value){
        InvocationProxy proxy = CustomTabManager.invocationProxy;
        if (proxy != null) {
            try {
                proxy.invoke(null, null, new Object[]{type, value});
                if (CustomTabManager.invocationProxy == proxy) {
                    CustomTabManager.invocationProxy = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    public static boolean isSupportCustomTab() {
        return true;
    }
}
