/*
 * Shows the stored records in a list and lets the user start, stop and mark a recording from two
 * floating buttons. Once its view exists it registers with the default EventBus, passes itself to
 * ListPresenter.onCreate and builds the adapter. onDestroyView undoes these steps. As an Observer
 * of record lists, it only shows or hides the empty-list placeholder. A StopRecordEvent resets the
 * buttons, and a SortChangedEvent rebuilds the adapter from ListPresenter.getRecords.
 */
package com.valmerio.wear_audio_recorder.view.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.audiotodolib.presenter.ListPresenter
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.other.SortChangedEvent
import com.valmerio.wear_audio_recorder.view.RecordsAdapter
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile

import kotlinx.android.synthetic.main.fragment_records.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer

class RecordsFragment : Fragment(), Observer<List<Record>> {

    private var adapter: RecordsAdapter? = null
    /**
     * The fragment's own record of whether it started a recording. The main button reads it to
     * decide between starting and stopping.
     */
    private var isRecording: Boolean = false
    /**
     * Mirrors the last value sent to SoundRecorder.setMarked. It is reset to false on every start
     * and every stop.
     */
    var isMarked: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_records, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Paired with the check in onViewCreated, so registration and unregistration follow the
        // view's lifecycle.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        adapter?.onDestroy()
        // Balances the ListPresenter.onCreate call in onViewCreated.
        ListPresenter.onDestroy()
    }

    /**
     * Delivered on the main thread because stopRecordView changes views. It only resets the
     * buttons and does not call SoundRecorder.stopRecording.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopRecordEvent) {
        stopRecordView()
    }

    /**
     * Shared by the stop branch of the main button and by StopRecordEvent. It clears the mark and
     * hides the mark button, then restores the microphone icon.
     */
    fun stopRecordView() {
        isMarked = false
        mark_fab.setImageResource(R.drawable.ic_star_border_grey)
        mark_fab.visibility = View.GONE

        Analytic.stopRecording()
        isRecording = false
        fab_button.setImageResource(R.drawable.ic_mic_white_24dp)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The cast requires the host activity to be a MainActivityMobile and throws
        // ClassCastException otherwise. createAdapter makes the same cast.
        ListPresenter.onCreate(this, (activity as MainActivityMobile).realm, context)


        // use a linear layout manager
        val mLayoutManager = LinearLayoutManager(context)
        recycler_view_records.layoutManager = mLayoutManager
        createAdapter()


        mark_fab.visibility = View.GONE


        fab_button.setOnClickListener {
            Analytic.fabClick()
            if (!isRecording) {
                mark_fab.setImageResource(R.drawable.ic_star_border_grey)
                mark_fab.visibility = View.VISIBLE
                isMarked = false

                Analytic.startRecordingAndSync()
                isRecording = true

                SoundRecorder.startRecordingAndSync((activity as MainActivityMobile).googleApiClient, context, false)

                fab_button.setImageResource(R.mipmap.ic_st2)
            } else {
                // The recorder is stopped first, and then the same view reset used by
                // StopRecordEvent runs.
                SoundRecorder.stopRecording()
                stopRecordView()
            }
        }


        mark_fab.setOnClickListener {
            // Each tap flips the flag and sends the new value to the recorder. For example, false
            // becomes true and the filled star is shown.
            isMarked = !isMarked
            SoundRecorder.setMarked(isMarked)

            Analytic.markMainActivityMobileClicked()
            if (isMarked) {
                mark_fab.setImageResource(R.drawable.ic_star_black_48px)
            } else {
                mark_fab.setImageResource(R.drawable.ic_star_border_grey)
            }
        }
    }

    fun createAdapter() {
        // The old adapter is destroyed before it is replaced, so a rebuild after a sort change
        // does not leave the previous adapter running.
        adapter?.onDestroy()
        adapter = RecordsAdapter(context, ListPresenter.getRecords((activity as MainActivityMobile).realm, context))
        recycler_view_records.adapter = adapter
        adapter?.onCreate()
    }

    /**
     * With no thread mode set, EventBus delivers this on the posting thread, while createAdapter
     * touches the RecyclerView.
     */
    @Subscribe
    fun onMessageEvent(event: SortChangedEvent) {
        createAdapter()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onError(e: Throwable?) {
        Utils.log("onError " + e?.message)
        e?.printStackTrace()
    }

    override fun onNext(t: List<Record>?) {
        // A null list counts as empty: null?.isEmpty() yields null, the elvis gives true, and the
        // placeholder is shown.
        if (t?.isEmpty() ?: true) {
            no_records.visibility = View.VISIBLE
        } else {
            no_records.visibility = View.GONE
        }
    }

    override fun onCompleted() {
        Utils.log("onCompleted")
    }
}
