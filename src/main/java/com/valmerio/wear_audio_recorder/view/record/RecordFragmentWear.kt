/*
 * Fragment that toggles recording from one circle button, tracking state in isRecordingNow and
 * swapping the mic and stop icons. Starting logs an analytics click and hands the host
 * BaseActivity's googleApiClient to SoundRecorder. Stopping always goes through stopRecordView,
 * either from a second tap or from a StopRecordEvent, which is only received between onStart and
 * onStop because that is when the fragment is registered on EventBus. The star toggles marking
 * only while a recording runs and posts QuickRecordMarkedEvent.
 */
package com.valmerio.wear_audio_recorder.view.record

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.service.QuickRecordMarkedEvent
import com.valmerio.wear_audio_recorder.view.BaseActivity
import com.valmerio.wear_audio_recorder.view.ConfirmationHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecordFragmentWear : Fragment() {
    var isMarked = false
    /**
     * True from a start tap until the next stop; it gates the star and decides what the circle
     * does.
     */
    private var isRecordingNow = false

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * A StopRecordEvent posted while stopped is not delivered, so the flag and icons keep showing
     * a recording until the next circle tap stops it.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopRecordEvent) {
        // Cleared first so the next circle tap starts a new recording instead of toggling to stop.
        isRecordingNow = false
        stopRecordView()
    }

    fun stopRecordView() {
        isMarked = false
        // Resets the star as well as isMarked, so a later recording starts unmarked.
        view!!.findViewById<View>(R.id.mark).setBackgroundResource(R.drawable.ic_star_border_grey)
        view!!.findViewById<ImageView>(R.id.mic).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.stop).visibility = View.INVISIBLE
        SoundRecorder.stopRecording()
        ConfirmationHelper.showConfirmation(activity, "Rec saved")
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        this.view!!.findViewById<View>(R.id.circle).setOnClickListener(View.OnClickListener {
            // Assumes the host is a BaseActivity; any other host makes this cast throw.
            val activity = activity as BaseActivity
            Analytic.wearRecordClick(activity.googleApiClient)
            // Flip then branch: false becomes true and recording starts; true becomes false and
            // stopRecordView runs.
            isRecordingNow = !isRecordingNow
            if (isRecordingNow) {
                this.view!!.findViewById<ImageView>(R.id.mic).visibility = View.INVISIBLE
                this.view!!.findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
                SoundRecorder.startRecordingAndSync(activity.googleApiClient, this.activity)
            } else stopRecordView()
        })
        this.view!!.findViewById<View>(R.id.mark).setOnClickListener {
            // Taps while idle are ignored, so no mark can be set without a running recording.
            if (isRecordingNow) {
                val activity = activity as BaseActivity
                Analytic.wearRecordMarkClick(activity.googleApiClient)
                isMarked = !isMarked
                SoundRecorder.setMarked(isMarked)
                EventBus.getDefault().post(QuickRecordMarkedEvent())
                if (isMarked) this.view!!.findViewById<View>(R.id.mark).setBackgroundResource(R.drawable.ic_star_black_48px) else this.view!!.findViewById<View>(R.id.mark).setBackgroundResource(
                    R.drawable.ic_star_border_grey
                )
            }
        }
    }
}
