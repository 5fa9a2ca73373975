// Stand-in for the Appodeal ad service (not served here): it has no ads to show, so nothing is
// ever loaded or shown.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public final class Appodeal {
    public static final int BANNER = 8;

    public static void confirm(int adTypes) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i("Appodeal", "initialize " + adTypes);
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
    }

    public static boolean show(Activity activity, int adTypes) {
        Log.i("Appodeal", "no ad to show " + adTypes);
        return false;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static void onResume(Activity activity, int adTypes) {
    }
}
