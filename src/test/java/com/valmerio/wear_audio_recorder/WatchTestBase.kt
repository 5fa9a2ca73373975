/*
 * Sets up the watch for each test: grants the recording and storage permissions, and listens on
 * the data layer so every item the watch puts is kept with its path. startWatch and startService
 * build the activity or service, register a closer and idle, and watchDown runs the closers in
 * reverse before removing the listener. sent, clearSent, startedIntents and confirmations read and
 * drain what the app produced, and asPhone writes a reply onto the data layer and idles so the
 * watch can answer it.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.app.Fragment
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.wearable.activity.ConfirmationActivity
import android.view.View
import android.widget.TextView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.valmerio.audiotodolib.LibraryTestBase
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.service.WearService
import com.valmerio.wear_audio_recorder.view.main.MainActivityWear
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The watch as the user and the phone meet it: MainActivityWear and WearService started as Android
 * does, everything the watch puts on the data layer collected by path, and the phone's replies put
 * there the way MobileApiPresenter does. Whatever a test starts is destroyed after it.
 */
abstract class WatchTestBase : LibraryTestBase() {
    /**
     * One path and data map per change event, in arrival order; cleared by clearSent.
     */
    private val sentItems = ArrayList<Pair<String, DataMap>>()
    private val collector = DataApi.DataListener { events ->
        events.forEach { sentItems.add(it.dataItem.uri.path!! to DataMapItem.fromDataItem(it.dataItem).dataMap) }
    }
    /**
     * Run in reverse in watchDown, so what was started last is closed first.
     */
    private val closers = ArrayList<() -> Unit>()
    val phone: GoogleApiClient by lazy { GoogleApiClient.Builder(context).addApi(Wearable.API).build() }

    @Before
    fun watchUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Wearable.DataApi.addListener(phone, collector)
    }

    @After
    fun watchDown() {
        closers.asReversed().forEach { it() }
        Wearable.DataApi.removeListener(phone, collector)
    }

    fun onClose(closer: () -> Unit) = closers.add(closer)

    fun startWatch(): MainActivityWear {
        val controller = Robolectric.buildActivity(MainActivityWear::class.java).setup()
        onClose { controller.close() }
        // Lets work posted during start-up run before the test looks at the activity.
        idle()
        return controller.get()
    }

    /**
     * Fails if no fragment of type T is shown or if it has no view yet.
     */
    inline fun <reified T : Fragment> page(activity: MainActivityWear): View =
            activity.fragmentManager.fragments.first { it is T }.view!!

    fun startService(): WearService {
        val controller = Robolectric.buildService(WearService::class.java).create()
        onClose { controller.destroy() }
        idle()
        return controller.get()
    }

    /** The data maps the watch has put under this path, oldest first. */
    fun sent(path: String): List<DataMap> {
        // Idles first so that items still queued are included.
        idle()
        return sentItems.filter { it.first == path }.map { it.second }
    }

    fun clearSent() {
        idle()
        sentItems.clear()
        // Also drains the started intents, so later confirmations see only what follows.
        startedIntents()
    }

    /**
     * await() blocks until the descriptor is ready; the whole asset is read into memory.
     */
    fun bytes(asset: Asset): ByteArray = Wearable.DataApi.getFdForAsset(phone, asset).await().inputStream.readBytes()

    fun asPhone(path: String, fill: (DataMap) -> Unit) {
        val request = PutDataMapRequest.create(path)
        fill(request.dataMap)
        Model.updateDataMap(request)
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest())
        idle()
    }

    /** Every activity started since the last call, oldest first. */
    fun startedIntents(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val intents = ArrayList<Intent>()
        // Each nextStartedActivity call removes one intent, and null ends the loop; the list is
        // then reversed to put the oldest first.
        while (true) intents.add(app.nextStartedActivity ?: break)
        return intents.asReversed()
    }

    /**
     * With no argument it drains the started intents; a confirmation intent without a message
     * fails the !! check.
     */
    fun confirmations(intents: List<Intent> = startedIntents()): List<String> =
            intents.filter { it.component?.className == ConfirmationActivity::class.java.name }
                    .map { it.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE)!! }

    /** Lays the list out tall enough for every row and returns the rows in adapter order. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // An exact 320 by 4000 px size is tall enough for every row in these tests, so
        // RecyclerView creates a child for each one instead of only the rows that fit on screen.
        list.measure(spec(320), spec(4000))
        list.layout(0, 0, 320, 4000)
        // Child order need not match adapter order, so the rows are sorted by adapter position.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
    }

    fun text(row: View): TextView = row.findViewById(R.id.record_name)
}
