/*
 * Shows a screen that can appear over the lock screen and keeps the display on while it starts a
 * quick recording. onCreate makes sure MobileService is running, wires the stop and star buttons,
 * and registers for StopRecordEvent. Every onStart checks the audio and storage permissions and
 * either starts recording or asks for them. onRequestPermissionsResult then starts recording or
 * closes the screen. Leaving by the stop button, a StopRecordEvent or destruction always ends with
 * SoundRecorder.stopRecording.
 */
package com.valmerio.wear_audio_recorder.view.activity

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityQuickRecordMobile : AppCompatActivity() {
    /**
     * Local copy of the star state. Each toggle pushes it to SoundRecorder, and the icon is chosen
     * from it.
     */
    var isMarked: Boolean = false

    private val PERMISSIONS_REQUEST_CODE: Int = 101
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.log("ActivityQuickRecordMobile onCreate")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_quick_record_mobile)
        Analytic.startActivityQuickRecord()
        isMarked = false
        // Touches outside the window do not close the screen, so recording ends only through the
        // stop paths.
        setFinishOnTouchOutside(false)
        if (!Utils.isMyServiceRunning(this, com.valmerio.wear_audio_recorder.service.MobileService::class.java)) {
            Utils.log("Start service")
            startService(Intent(this, com.valmerio.wear_audio_recorder.service.MobileService::class.java))

        }
        // stop rec
        findViewById<View>(R.id.circle).setOnClickListener {
            stopRec()
            finish()
        }

        findViewById<ImageButton>(R.id.mark).setOnClickListener {
            isMarked = !isMarked
            SoundRecorder.setMarked(isMarked)
            Analytic.markQuickMobileClicked()
            if (isMarked) {
                findViewById<ImageButton>(R.id.mark).setImageResource(R.drawable.ic_star_red_big);
            } else {
                findViewById<ImageButton>(R.id.mark).setImageResource(R.drawable.ic_star_border_grey_big);
            }

        }


        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }


    /**
     * A StopRecordEvent posted elsewhere closes this screen. onDestroy then calls stopRec.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopRecordEvent) {
        finish()
    }

    /**
     * onStart runs each time the activity becomes visible. When permissions are already held,
     * startRec is called on every such return.
     */
    override fun onStart() {
        super.onStart()
        checkPermissionAudio()
    }

    fun startRec() {
        SoundRecorder.startRecordingAndSync(null, this, false)
    }

    fun stopRec() {
        SoundRecorder.stopRecording()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        stopRec()
    }

    private fun checkPermissionAudio() {

        // First check both permissions
        val permissions = arrayOf(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        if (hasPermissions(this, permissions))
            startRec()
        else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
        }
    }


    /**
     * Before API 23, permissions are granted at install time, so the check returns true. From API
     * 23 on, the loop returns false as soon as any permission is missing. With RECORD_AUDIO
     * granted and WRITE_EXTERNAL_STORAGE denied, for example, the list holds one entry and the
     * result is false.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val listPermissionsNeeded = ArrayList<String>()
            for (permission in permissions) {
                val result = ActivityCompat.checkSelfPermission(context, permission)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission)
                }
            }
            for (s in listPermissionsNeeded)
                return false

        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permissions granted
                    startRec()
                    Utils.toast(this, "Ok")


                } else {

                    // permissions denied; the screen closes without recording

                    Utils.toastRelease(this, "Can't work without permission")
                    finish()

                }
            }
        }}

}
