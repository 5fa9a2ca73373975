/*
 * Runs a record-on-open screen: onCreate starts WearService if it is not already running, wires
 * the stop circle and the mark star, registers on EventBus and posts QuickRecordStartedEvent.
 * onStart resets the star and starts recording once RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are
 * both held, or requests them and starts from onRequestPermissionsResult. A circle tap or a
 * StopRecordEvent from the bus ends the recording, and both also show a "Rec saved" confirmation.
 * The mark state lives in isMarked and is pushed to SoundRecorder on each star tap.
 */
package com.valmerio.wear_audio_recorder.view.quick

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.wearable.activity.WearableActivity
import android.view.View

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.service.QuickRecordMarkedEvent
import com.valmerio.wear_audio_recorder.service.QuickRecordStartedEvent
import com.valmerio.wear_audio_recorder.service.WearService
import com.valmerio.wear_audio_recorder.view.ConfirmationHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Records as soon as it is shown and stops when hidden. Finishing a recording sends the user to
 * the home screen rather than calling finish().
 */
class ActivityQuickRecordWear : WearableActivity() {
    /**
     * Mirrors the star; reset to false in onCreate, onStart and on each stop path, so every new
     * recording starts unmarked.
     */
    var isMarked = false
    private val PERMISSIONS_REQUEST_CODE = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isMarked = false
        if (!Utils.isMyServiceRunning(this, WearService::class.java)) {
            Utils.log("Start service")
            startService(Intent(this, WearService::class.java))
        }
        setContentView(R.layout.activity_quick_record_wear)
        findViewById<View>(R.id.circle).setOnClickListener {
            stopRec()
            isMarked = false
            finishRecordActivity()
        }

        findViewById<View>(R.id.mark).setOnClickListener {
            // Each tap flips the flag: false becomes true, SoundRecorder is marked and the star
            // turns black; the next tap reverses all three.
            isMarked = !isMarked
            SoundRecorder.setMarked(isMarked)
            EventBus.getDefault().post(QuickRecordMarkedEvent())
            if (isMarked) findViewById<View>(R.id.mark).setBackgroundResource(R.drawable.ic_star_black_48px) else findViewById<View>(R.id.mark).setBackgroundResource(
                R.drawable.ic_star_border_grey
            )
        }

        // Register with EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard matters because EventBus throws if the same subscriber
            // registers twice.
            EventBus.getDefault().register(this);
        }

        setAmbientEnabled();
        // Posted on every onCreate, so a recreated activity posts it again.
        EventBus.getDefault().post(QuickRecordStartedEvent())
    }

    override fun onStart() {
        super.onStart()
        findViewById<View>(R.id.mark).setBackgroundResource(R.drawable.ic_star_border_grey)
        isMarked = false
        // Started here rather than in onCreate, so each return to the foreground begins a new
        // recording to pair with the stop in onStop.
        checkPermissionAudio()
    }

    fun startRec() {
        // Passes null where RecordFragmentWear passes its host's googleApiClient.
        SoundRecorder.startRecordingAndSync(null, this, false)
    }

    fun stopRec() {
        SoundRecorder.stopRecording()
    }

    override fun onStop() {
        super.onStop()
        stopRec()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopRecordEvent) {
        isMarked = false
        finishRecordActivity()
    }

    fun finishRecordActivity() {
        // The home intent leaves this activity alive in the background instead of finishing it, so
        // onStop runs the stop path as the launcher covers it.
        val startMain = Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        ConfirmationHelper.showConfirmation(this, "Rec saved")
    }

    private fun checkPermissionAudio() {
        // Both permissions are checked and requested together; if either is missing, no recording
        // starts until the result arrives.
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasPermissions(this, permissions)) {
            startRec()
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
        }
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // Below API 23 permissions are granted at install, so this returns true without checking.
        // Otherwise the loop returns false on the first denied entry, e.g. audio granted but
        // storage denied gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionsError = permissions.toList().filter { ActivityCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            for (s: String in permissionsError) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // Decides on grantResults[0], the RECORD_AUDIO entry, since results follow the
                // order of the requested array; an empty array, as after an interrupted request,
                // counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRec()
                    Utils.toast(this, "Ok")
                } else {
                    Utils.toastRelease(this, "Can't work without permission")
                    // On denial the activity finishes instead of going to the home screen.
                    finish()
                }
                return
            }
        }
    }
}
