/*
 * Keeps one Wearable-enabled GoogleApiClient connected for the life of the service and routes
 * wearable callbacks and EventBus events to WearApiPresenter and Analytic. onCreate builds and
 * connects the client and registers with EventBus, but the data, capability and node listeners are
 * attached only when onConnected fires. onDestroy undoes those steps. Every handler passes the
 * same client instance, so all sync and analytics calls share its connection state.
 */
package com.valmerio.wear_audio_recorder.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.Utils.log
import com.valmerio.audiotodolib.data.FileSavedEvent
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.presenter.WearApiPresenter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.CapabilityApi
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.Wearable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WearService : Service(),
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CapabilityApi.CapabilityListener,
        NodeApi.NodeListener {

    companion object {
        val EXTRA_KEY_EXCEPTION = "EXTRA_KEY_EXCEPTION"
    }

    /**
     * Assigned in onCreate, so the EventBus and wearable callbacks, which only start after that,
     * always see an initialized client.
     */
    lateinit var googleApiClient: GoogleApiClient

    override fun onCreate() {
        super.onCreate()
        log("WearService onCreate")
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build()
        googleApiClient.connect()
        // Registering after the client is built ensures the subscribers below never read an
        // uninitialized googleApiClient.
        EventBus.getDefault().register(this)
    }

    override fun onConnected(bundle: Bundle?) {
        log("WearService onConnected")
        // Listeners are added here rather than in onCreate because they need a connected client;
        // the "mobile" capability name must match the one removed in onDestroy.
        Wearable.CapabilityApi.addCapabilityListener(googleApiClient, this, "mobile")
        Wearable.DataApi.addListener(googleApiClient, this)
        Wearable.NodeApi.addListener(googleApiClient, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("WearService onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        log("WearService onDestroy")
        Wearable.DataApi.removeListener(googleApiClient, this)
        Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, "mobile")
        Wearable.NodeApi.removeListener(googleApiClient, this)
        googleApiClient.disconnect()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FileSavedEvent) {
        WearApiPresenter.syncAll(googleApiClient, forceSyncAll = false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: QuickRecordStartedEvent) {
        Analytic.wearQuickRecordActivityOpen(googleApiClient)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: QuickRecordMarkedEvent) {
        Analytic.wearQuickRecordMarkClicked(googleApiClient)
    }


    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        log("WearService onBind")
        return null
    }


    /**
     * Incoming data items are handed to the presenter together with this service as context and
     * the shared client.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        WearApiPresenter.onDataChanged(dataEvents, this, googleApiClient)
        log("WearService onDataChanged")
    }

    override fun onConnectionSuspended(cause: Int) {
        Utils.toast(this, "service onConnectionSuspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Utils.toast(this, "service onConnectionFailed")
    }

    override fun onPeerConnected(peer: Node?) {
        log("onPeerConnected - ${peer?.id}, ${peer?.displayName}")
        // A newly connected peer triggers a sync only when the model reports unsynced data, which
        // avoids redundant transfers.
        if (Model.haveNotSync()) {
            log("onPeerConnected - haveNotSync - syncAll")
            WearApiPresenter.syncAll(googleApiClient)
        }
    }

    override fun onPeerDisconnected(peer: Node?) {
        log("onPeerDisconnected - ${peer?.id}, ${peer?.displayName}")
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo?) {
        // A null CapabilityInfo is ignored; any non-null change triggers syncAll with its default
        // arguments.
        capabilityInfo?.let {
            log("WearService onCapabilityChanged name:  ${capabilityInfo.name} nodes: ${capabilityInfo.nodes}")
            WearApiPresenter.syncAll(googleApiClient)
        }
    }
}
