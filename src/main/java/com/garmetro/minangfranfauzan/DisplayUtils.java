package com.garmetro.minangfranfauzan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display settings and measurements shared by the views.
 */
final class DisplayUtils {

    // Preference key of the adaptive columns setting; on unless set to false
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    // Width of the window in pixels
    static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
