/*
 * Hosts the three-page pager and builds it only after checking the audio-recording and
 * external-storage permissions. The check runs on every start and either calls setupView at once
 * or requests the permissions. When the request returns, the result handler calls setupView
 * whether or not the permissions were granted.
 */
package com.valmerio.wear_audio_recorder.view.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.wearable.view.DotsPageIndicator
import android.support.wearable.view.GridViewPager

import com.valmerio.audiotodolib.Utils
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.view.BaseActivity

class MainActivityWear : BaseActivity() {

    private val PERMISSIONS_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_wear_pager)
        Analytic.wearMainActivityOpen(googleApiClient)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so setupView can run again and set a fresh adapter on the
        // pager.
        checkPermissionAudio()
    }

    fun setupView(){
        findViewById<GridViewPager>(R.id.pager).adapter = SampleGridPagerAdapter(fragmentManager)
        findViewById<DotsPageIndicator>(R.id.indicator).setPager(findViewById(R.id.pager))
    }

    private fun checkPermissionAudio() {
        val PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasPermissions(this, PERMISSIONS)){
            setupView()
        }else{
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true. From API 23 on,
     * the return inside forEach leaves hasPermissions with false at the first permission that is
     * not granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions
                    .filter { ActivityCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                    .forEach { return false }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE){
            // Only the first result, RECORD_AUDIO, decides which toast appears, and the pager is
            // built in both branches.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Utils.toast(this, "Ok")
                setupView()
            }else {
                Utils.toastRelease(this, "Can't work without permission")
                setupView()
            }
        }
    }
}
