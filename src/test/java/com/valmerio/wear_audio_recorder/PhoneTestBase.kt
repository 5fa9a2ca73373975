/*
 * Extends LibraryTestBase with what the phone tests need: recording and storage permissions
 * granted, the ads preferences cleared, and a data-layer listener that copies every item put into
 * items. Activities started through start are kept so teardown can pause, stop and destroy any
 * that are not yet destroyed; it then stops the recorder and drains the looper, so nothing runs on
 * into the next test. rows lays out the records list at a fixed size, which gives every row a view
 * holder that tests can click or read.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.valmerio.audiotodolib.LibraryTestBase
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.other.ads.AdsHelper
import com.valmerio.wear_audio_recorder.view.RecordsAdapter
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Clean store, files and preferences (LibraryTestBase), granted permissions, and a data-layer listener of our own. */
abstract class PhoneTestBase : LibraryTestBase() {
    /** Every data item put on the data layer during the test, as (path, data map). */
    val items = ArrayList<Pair<String, DataMap>>()
    /**
     * The path comes from each item's uri, and the data map is rebuilt from the item so tests can
     * read plain keys.
     */
    private val listener = DataApi.DataListener { events ->
        events.forEach { items.add(it.dataItem.uri.path!! to DataMapItem.fromDataItem(it.dataItem).dataMap) }
    }
    /**
     * Holds every activity controller created by start, for teardown.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUpPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Clearing the AdsHelper.PREF file means every test begins with no values stored there.
        context.getSharedPreferences(AdsHelper.PREF, Context.MODE_PRIVATE).edit().clear().commit()
        // The listener receives items put by the app and by the tests alike.
        Wearable.DataApi.addListener(null, listener)
    }

    @After
    fun tearDownPhone() {
        // It is removed before the activities are destroyed, so items put during shutdown are not
        // recorded.
        Wearable.DataApi.removeListener(null, listener)
        // Only activities not yet destroyed are taken through pause, stop and destroy, in
        // lifecycle order.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Stops any recording a test left running, before the next test starts.
        SoundRecorder.stopRecording()
        idle()
    }

    fun <T : android.app.Activity> start(cls: Class<T>): T =
            Robolectric.buildActivity(cls).also { controllers.add(it) }.setup().get().also { idle() }

    fun startMain() = start(MainActivityMobile::class.java)

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The records list laid out, one view holder per shown row. */
    fun rows(activity: MainActivityMobile): List<RecordsAdapter.ViewHolder> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_records)
        // Exact specs of 1080 by 1920 fix the list's size; without this measure and layout pass a
        // RecyclerView creates no view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Every adapter position must fit on screen at that size, otherwise
        // findViewHolderForAdapterPosition returns null and the cast fails.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as RecordsAdapter.ViewHolder }
    }

    fun rowNames(activity: MainActivityMobile) = rows(activity).map { it.txtHeader.text.toString() }

    /**
     * Returns the data maps put on one path, in the order they arrived.
     */
    fun items(path: String) = items.filter { it.first == path }.map { it.second }

    /**
     * createdFromResId gives the resource an image view's drawable was made from, so tests can
     * compare resource ids.
     */
    fun drawableId(view: android.widget.ImageView) = shadowOf(view.drawable).createdFromResId
}
