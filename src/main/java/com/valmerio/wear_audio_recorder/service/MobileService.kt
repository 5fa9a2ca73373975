/*
 * Keeps a GoogleApiClient with the Wearable API for the life of the service and passes every data
 * change from a paired device to MobileApiPresenter along with that client. The client connects in
 * onCreate, and the service registers as a DataApi listener only once onConnected fires. onDestroy
 * unregisters the listener before disconnecting.
 */
package com.valmerio.wear_audio_recorder.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

import com.valmerio.audiotodolib.Utils
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.presenter.MobileApiPresenter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Wearable

class MobileService : Service(), DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    lateinit var googleApiClient: GoogleApiClient

    override fun onCreate() {
        super.onCreate()
        Analytic.onCreateMobileService()

        Utils.log("MobileService onCreate")

        // The client is built and connected here, so the lateinit field is set before any other
        // callback reads it.
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build()
        googleApiClient.connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Utils.log("MobileService onStartCommand")

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()

        Utils.log("MobileService onDestroy")

        // The listener is removed while the client is still connected, ahead of the disconnect.
        Wearable.DataApi.removeListener(googleApiClient, this)
        googleApiClient.disconnect()

    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        Utils.log("MobileService onBind")
        return null
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // The presenter gets the same connected client, so it needs no connection of its own.
        MobileApiPresenter.onDataChanged(dataEvents, googleApiClient)
        Utils.log("MobileService onDataChanged")
    }

    override fun onConnected(bundle: Bundle?) {
        Utils.log("MobileService onConnected")

        // Registration waits for this callback because DataApi calls need a connected client.
        Wearable.DataApi.addListener(googleApiClient, this)
    }

    override fun onConnectionSuspended(i: Int) {
        Utils.log("MobileService onConnectionSuspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Utils.log("MobileService onConnectionFailed")

    }
}
