package com.garmetro.minangfranfauzan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no context at hand.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    // True when the platform reports a connected active network. The application comes from
    // ActivityThread.currentApplication(), reached by reflection because it is not public API.
    public static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
