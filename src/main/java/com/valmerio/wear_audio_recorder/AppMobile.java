package com.valmerio.wear_audio_recorder;

import android.app.Application;
import android.content.Context;

import com.valmerio.audiotodolib.model.Model;

/**
 * Keeps the application context for code that has none at hand, and checks the records database
 * on start.
 */
public class AppMobile extends Application {
    public static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Model.INSTANCE.checkRealm(this);
    }
}
