// Stand-in for Answers (Crashlytics' analytics service, not served here): writes the events it is given to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event);
    }
}
