package com.garlenix.abdurrahmanalussi;

import android.content.Context;

/**
 * Names of the app's activities for analytics reports.
 */
final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /**
     * The class name (relative to the package) at index in activity_000_classes, "" out of range.
     */
    static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
