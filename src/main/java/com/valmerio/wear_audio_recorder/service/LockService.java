/*
 * Runs as an IntentService: each delivered intent is handled on a background worker thread, and
 * handling only writes a log line.
 */
package com.valmerio.wear_audio_recorder.service;

import android.app.IntentService;
import android.content.Intent;

import com.valmerio.audiotodolib.Utils;

public class LockService extends IntentService {

    public LockService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor, so this one supplies the fixed
     * worker name.
     */
    public LockService() {
        super("LockService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.INSTANCE.log("I got this awesome intent and will now do stuff in the background!");
    }
}
