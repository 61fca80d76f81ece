package com.garlenix.abdurrahmanalussi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad, and leaves the container empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
    }

    static void onActivityStopped(Activity activity) {
    }
}
