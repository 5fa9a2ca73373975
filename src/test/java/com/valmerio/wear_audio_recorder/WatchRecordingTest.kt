/*
 * Records through the record page of the watch's main activity and through the quick-record
 * activity, then checks the saved record and its wav file, what is sent to the phone, the
 * confirmations, and the intent that sends the user home. Recording is given a short real wait
 * after starting, and the tests wait with waitFor where the saving is awaited rather than checked
 * at once. The quick-record activity is built through startQuick, whose closer skips an activity
 * that a test has already destroyed.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.view.View
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.wear_audio_recorder.view.quick.ActivityQuickRecordWear
import com.valmerio.wear_audio_recorder.view.record.RecordFragmentWear
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The record page of MainActivityWear and the quick record activity. */
@RunWith(RobolectricTestRunner::class)
class WatchRecordingTest : WatchTestBase() {
    private fun shown(page: View, id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The resource id the mark view's background was built from: the filled star while marked, the
     * grey border otherwise.
     */
    private fun star(page: View) = shadowOf(page.findViewById<View>(R.id.mark).background).createdFromResId
    private fun wav(name: String) = File(FileUtils.getRecDir(context), "$name.wav").readBytes()
    /**
     * True when any intent is a launch of the home screen.
     */
    private fun wentHome(intents: List<Intent>) = intents.any { it.action == Intent.ACTION_MAIN && it.hasCategory(Intent.CATEGORY_HOME) }

    private fun startQuick(): ActivityController<ActivityQuickRecordWear> {
        val controller = Robolectric.buildActivity(ActivityQuickRecordWear::class.java).setup()
        // The last test closes the controller itself, so teardown only closes an activity that is
        // not yet destroyed.
        onClose { if (!controller.get().isDestroyed) controller.close() }
        return controller
    }

    @Test
    fun recordPageRecordsMarksStopsAndSendsTheFile() {
        val page = page<RecordFragmentWear>(startWatch())
        clearSent()
        page.findViewById<View>(R.id.circle).performClick()
        assertTrue(!shown(page, R.id.mic) && shown(page, R.id.stop))
        // A short real wait gives the recording some time to run before the mark and the stop.
        Thread.sleep(30)
        page.findViewById<View>(R.id.mark).performClick()
        assertEquals(R.drawable.ic_star_black_48px, star(page))
        page.findViewById<View>(R.id.circle).performClick()
        assertTrue(shown(page, R.id.mic) && !shown(page, R.id.stop))
        // Stopping is expected to reset the star to its border.
        assertEquals(R.drawable.ic_star_border_grey, star(page))
        // The send is awaited rather than checked at once.
        waitFor { sent(Const.SEND_NEW_RECORDS).isNotEmpty() }
        val name = names().single()
        // A marked recording's name is expected to start with Const.MARK_FILE.
        assertTrue(name.startsWith(Const.MARK_FILE) && records()[0].isMarked && !records()[0].isFromQuickRecord)
        assertEquals(listOf("$name.wav"), files())
        // The saved file must begin with the RIFF header of a wav file.
        assertEquals("RIFF", String(wav(name), 0, 4))
        val item = sent(Const.SEND_NEW_RECORDS).single()
        assertEquals(name, item.getString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA))
        // The sent asset must match the saved file byte for byte.
        assertArrayEquals(wav(name), bytes(item.getAsset(name)))
        assertTrue(item.getBoolean(Const.MARK_MASK + name))
        assertTrue(confirmations().contains("Rec saved"))
    }

    @Test
    fun recordPageIgnoresTheStarWhenIdleAndResetsWhenTheRecorderStopsByItself() {
        // With a maximum length of "0", the recorder is expected to stop by itself right after
        // starting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("max_length", "0").commit()
        val page = page<RecordFragmentWear>(startWatch())
        // A tap on the star while nothing is recording leaves it unmarked.
        page.findViewById<View>(R.id.mark).performClick()
        assertEquals(R.drawable.ic_star_border_grey, star(page))
        page.findViewById<View>(R.id.circle).performClick()
        waitFor { shown(page, R.id.mic) }
        assertTrue(!shown(page, R.id.stop) && names().size == 1)
        // After stopping by itself, the page must be able to start a second recording, which stops
        // by itself again.
        page.findViewById<View>(R.id.circle).performClick()
        assertTrue(shown(page, R.id.stop))
        waitFor { shown(page, R.id.mic) }
    }

    @Test
    fun quickRecordStartsAtOnceAndCircleStopsAndSaves() {
        val quick = startQuick().get()
        Thread.sleep(30)
        quick.findViewById<View>(R.id.circle).performClick()
        waitFor { names().isNotEmpty() }
        // startedIntents() empties Robolectric's list, so it is read once and both checks share
        // the result; a bare confirmations() call here would find nothing.
        val intents = startedIntents()
        assertTrue(wentHome(intents) && confirmations(intents).contains("Rec saved"))
        val name = names().single()
        assertTrue(records()[0].isFromQuickRecord && !records()[0].isMarked)
        assertEquals(listOf("$name.wav"), files())
        // More than the 44-byte header of a canonical PCM wav file, so some audio was written.
        assertTrue(wav(name).size > 44)
    }

    @Test
    fun quickRecordClosesWithoutRecordingWhenTheMicrophoneIsDenied() {
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*perms)
        val quick = startQuick().get()
        // Both permissions are expected in one request, in this order.
        assertEquals(perms.toList(), shadowOf(quick).lastRequestedPermission.requestedPermissions.toList())
        // The denial is delivered by hand with request code 101; the activity must then finish.
        quick.onRequestPermissionsResult(101, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(quick.isFinishing)
    }

    @Test
    fun quickRecordMarksStopsWhenHiddenOrAtMaxLengthAndLetsGoWhenClosed() {
        val controller = startQuick()
        val mark = controller.get().findViewById<View>(R.id.mark)
        mark.performClick()
        assertEquals(R.drawable.ic_star_black_48px, shadowOf(mark.background).createdFromResId)
        // Hiding the activity stops and saves the marked recording.
        controller.pause().stop()
        waitFor { names().size == 1 }
        assertTrue(records()[0].isMarked && records()[0].isFromQuickRecord)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("max_length", "0").commit()
        // Drains the intents collected so far, so the later home checks see only what follows.
        startedIntents()
        // On resume with a maximum length of "0", the new recording starts unmarked and stops at
        // once, saving a second record and going home.
        controller.restart().start().resume()
        assertEquals(R.drawable.ic_star_border_grey, shadowOf(mark.background).createdFromResId)
        waitFor { names().size == 2 }
        assertTrue(wentHome(startedIntents()))
        // The first record stays marked and the second is not.
        assertEquals(listOf(true, false), records().map { it.isMarked })
        controller.close()
        // Once the controller is closed, a stop event must not send the user home.
        EventBus.getDefault().post(StopRecordEvent())
        idle()
        assertTrue(!wentHome(startedIntents()))
    }
}
