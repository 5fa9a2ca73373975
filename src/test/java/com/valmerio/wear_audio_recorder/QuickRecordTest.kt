/*
 * Checks that the quick-record screen records from the moment it is shown, and that tapping the
 * circle finishes the screen and saves one unmarked record flagged as a quick record, together
 * with its WAV file. With both permissions denied, it must ask for them, finish when they are
 * refused and record nothing.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.valmerio.wear_audio_recorder.view.activity.ActivityQuickRecordMobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ActivityQuickRecordMobile: records while shown, the circle stops it and closes the screen. */
@RunWith(RobolectricTestRunner::class)
class QuickRecordTest : PhoneTestBase() {
    @Test
    fun recordsUntilTheCircleIsTapped() {
        val activity = start(ActivityQuickRecordMobile::class.java)
        // A short real sleep lets the recorder capture some sound before it is stopped.
        Thread.sleep(300)
        activity.findViewById<View>(R.id.circle).performClick()
        assertTrue(activity.isFinishing)
        // The record is saved after the activity has finished, so the test polls for it.
        waitFor { records().isNotEmpty() }
        val record = records().single()
        assertTrue(record.isFromQuickRecord && !record.isMarked)
        assertEquals(listOf("${record.name}.wav"), files())
    }

    @Test
    fun withoutPermissionsItAsksForThemInsteadOfRecording() {
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This overrides the grant that PhoneTestBase made before the test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*perms)
        val activity = start(ActivityQuickRecordMobile::class.java)
        assertEquals(perms.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The refusal arrives with request code 101 and both permissions denied.
        activity.onRequestPermissionsResult(101, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        // A tap on the circle after the refusal must still leave no record behind.
        activity.findViewById<View>(R.id.circle).performClick()
        idle()
        assertEquals(emptyList<String>(), names())
    }
}
