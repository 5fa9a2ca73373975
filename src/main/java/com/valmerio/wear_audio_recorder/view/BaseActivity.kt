/*
 * Gives each activity that extends it a Realm instance and a Wearable API client, both opened in
 * onCreate and released in onDestroy. Connecting is asynchronous. Only when onConnected fires is
 * this activity registered as a data listener and a full sync started through WearApiPresenter.
 * onCreate also starts WearService unless Utils reports it already running. Subclasses may touch
 * googleApiClient and realm only after super.onCreate has run.
 */
package com.valmerio.wear_audio_recorder.view

import android.content.Intent
import android.os.Bundle
import android.support.wearable.activity.WearableActivity

import com.valmerio.audiotodolib.Utils
import com.valmerio.wear_audio_recorder.presenter.WearApiPresenter
import com.valmerio.wear_audio_recorder.service.WearService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Wearable

import io.realm.Realm

/**
 * Общий функционал для активити этого приложения
 */

open class BaseActivity : WearableActivity(), DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Used by subclasses and by ListAdapterRecords for sync and analytics calls. Reading it before
     * onCreate throws, because it is lateinit.
     */
    lateinit var googleApiClient: GoogleApiClient
    lateinit var realm: Realm

    override fun onConnected(connectionHint: Bundle?) {
        Utils.log("onConnected: $connectionHint")

        Wearable.DataApi.addListener(googleApiClient, this)
        // Runs on every (re)connect. It is not a user action, so an empty sync shows no toast.
        WearApiPresenter.syncAll(googleApiClient, showEmptySyncList = false)
    }

    override fun onConnectionSuspended(cause: Int) {
        Utils.log("onConnectionSuspended: $cause")
    }

    /**
     * The listener is registered in onConnected, but here events are only logged. Subclasses can
     * override this to handle them.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        Utils.log("BaseActivity - data onDataChanged, ignore")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.log("BaseActivity onCreate()")
        // Each activity holds its own Realm instance, which is closed in onDestroy.
        realm = Realm.getDefaultInstance()

        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(result: ConnectionResult) {
                        Utils.log("onConnectionFailed: " + result)
                    }
                })
                .addApi(Wearable.API)
                .build()
        // connect() returns at once. The listener and sync in onConnected run only after the
        // connection succeeds, and a failure is only logged.
        googleApiClient.connect()

        if (!Utils.isMyServiceRunning(this, WearService::class.java)) {
            Utils.log("Start service")
            startService(Intent(this, WearService::class.java))
        }
    }

    override fun onDestroy() {
        Utils.log("BaseActivity onDestroy()")
        super.onDestroy()
        // Removes the listener added in onConnected before the client it was registered on is
        // disconnected.
        Wearable.DataApi.removeListener(googleApiClient, this)
        googleApiClient.disconnect()
        realm.close()
    }

}
