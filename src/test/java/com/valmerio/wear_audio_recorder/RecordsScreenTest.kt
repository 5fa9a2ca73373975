/*
 * Tests the records list screen: recording with the floating button, marking, playing, sharing and
 * deleting rows, and the options menu items. withTwoRecords stores two records with their files
 * before the activity starts, so the list loads them. rows and rowNames from PhoneTestBase are
 * read again after every change, because the adapter rebinds its rows. Playback uses
 * ShadowMediaPlayer entries registered for a record's file uri, which lets a test choose whether a
 * row plays to the end or fails.
 */
package com.valmerio.wear_audio_recorder

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.StrictMode
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.wear_audio_recorder.view.RecordsAdapter
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import com.valmerio.wear_audio_recorder.view.fragments.PreferenceFragmentMobile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.IOException

/** The records screen (MainActivityMobile with RecordsFragment) and its options menu. */
@RunWith(RobolectricTestRunner::class)
class RecordsScreenTest : PhoneTestBase() {
    /**
     * Named by time, so a sorts before b.
     */
    private val a = "01.01 10.00.00"
    private val b = "01.01 11.00.00"

    /**
     * listenedA marks only a as listened; b always starts unlistened.
     */
    private fun withTwoRecords(listenedA: Boolean = false): MainActivityMobile {
        addRecord(Record(a).apply { isListened = listenedA }); addFile(a)
        addRecord(Record(b)); addFile(b)
        return startMain()
    }

    /**
     * A row counts as bold only when its header is Spanned and carries at least one StyleSpan;
     * plain text gives false. Unlistened rows are bold and listened rows are not, as the playback
     * test checks.
     */
    private fun bold(row: RecordsAdapter.ViewHolder) =
            (row.txtHeader.text as? Spanned)?.getSpans(0, row.txtHeader.length(), StyleSpan::class.java)?.isNotEmpty() == true

    /**
     * ShadowMediaPlayer matches what is registered by data source, so this uri has to equal the
     * one the row plays.
     */
    private fun uri(name: String) = Uri.fromFile(File(FileUtils.getRecDir(context), "$name.wav"))

    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun recordButtonRecordsUntilTappedAgainAndTheNewRecordIsListed() {
        val activity = startMain()
        val fab = activity.findViewById<View>(R.id.fab_button)
        // With no records yet, the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_records).visibility)
        fab.performClick()
        // The mark button appears only while a recording is running.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mark_fab).visibility)
        // Lets some sound be recorded before the second tap stops it.
        Thread.sleep(300)
        fab.performClick()
        waitFor { records().isNotEmpty() }
        val name = records().single().name
        assertEquals(listOf(name), rowNames(activity))
        // A new record has not been listened to, so its row is bold.
        assertTrue(bold(rows(activity)[0]))
        assertEquals(listOf("$name.wav"), files())
        assertEquals("RIFF", String(File(FileUtils.getRecDir(context), "$name.wav").readBytes(), 0, 4))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_records).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mark_fab).visibility)
    }

    @Test
    fun markButtonMarksTheRecordAndMovesItFirst() {
        val activity = withTwoRecords()
        assertEquals(listOf(a, b), rowNames(activity))
        // Tapping the mark on b, the second row, moves b above a.
        rows(activity)[1].mark.performClick()
        assertTrue(records().single { it.name == b }.isMarked)
        assertEquals(listOf(b, a), rowNames(activity))
        // The marked row shows the filled star and the unmarked row shows the grey outline.
        assertEquals(listOf(R.drawable.ic_star_black_48px, R.drawable.ic_star_border_grey), rows(activity).map { drawableId(it.mark) })
    }

    @Test
    fun tappingARowPlaysItAndMarksItListenedWhenPlaybackEnds() {
        val activity = withTwoRecords()
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri(a)), ShadowMediaPlayer.MediaInfo(1000, 0))
        rows(activity)[0].card.performClick()
        // Only the playing row shows the pause icon.
        assertEquals(listOf(R.drawable.ic_pause, R.drawable.ic_play), rows(activity).map { drawableId(it.play) })
        // Advancing 1500 ms goes past the 1000 ms duration, so playback completes.
        idleFor(1500)
        // The listened flag is written asynchronously, so the test polls for it.
        waitFor { records().single { it.name == a }.isListened }
        assertEquals(R.drawable.ic_play, drawableId(rows(activity)[0].play))
        assertFalse(bold(rows(activity)[0]))
        assertTrue(bold(rows(activity)[1]))
    }

    @Test
    fun aRowThatCannotPlayReleasesItsPlayerAndShowsPlayAgain() {
        val activity = withTwoRecords()
        // Setting the data source for a's uri will throw this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri(a)), IOException("unreadable"))
        var player: ShadowMediaPlayer? = null
        // The create listener keeps the shadow of the player that the row creates, which the test
        // has no other way to reach.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        rows(activity)[0].card.performClick()
        // END is the state a player reaches once it is released.
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertEquals(listOf(R.drawable.ic_play, R.drawable.ic_play), rows(activity).map { drawableId(it.play) })
    }

    @Test
    fun shareOffersTheRecordFileThroughAChooser() {
        val activity = withTwoRecords()
        rows(activity)[0].convert.performClick()
        val chooser = started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must yield exactly the bytes of a's file.
        assertArrayEquals(File(FileUtils.getRecDir(context), "$a.wav").readBytes(), context.contentResolver.openInputStream(stream)!!.readBytes())
        // Android 7+ checks an intent leaving an app that targets SDK 24+ (Robolectric does not): a file:// uri
        // throws FileUriExposedException, which the adapter would turn into a "Cant convert" toast.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build())
        try {
            ReflectionHelpers.callInstanceMethod<Unit>(chooser, "prepareToLeaveProcess", ClassParameter.from(Context::class.java, context))
        } finally {
            // Restores LAX even if the call throws, so the death penalty does not carry into later
            // tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        }
    }

    @Test
    fun deleteRemovesTheRecordItsFileAndItsRow() {
        val activity = withTwoRecords()
        rows(activity)[0].delete.performClick()
        idle()
        // The database, the file list and the shown rows must all drop a.
        assertEquals(listOf(b), names())
        assertEquals(listOf("$b.wav"), files())
        assertEquals(listOf(b), rowNames(activity))
    }

    @Test
    fun updateMenuItemAsksTheWatchForItsRecords() {
        val activity = startMain()
        // clickMenuItem sends the item through the activity's options-item handling.
        shadowOf(activity).clickMenuItem(R.id.update)
        idle()
        // Exactly one REQUEST_UPDATE item must be put.
        assertEquals(1, items(Const.REQUEST_UPDATE).size)
    }

    @Test
    fun deleteListenedMenuItemRemovesOnlyListenedRecords() {
        val activity = withTwoRecords(listenedA = true)
        // Only a is listened, so only a goes.
        shadowOf(activity).clickMenuItem(R.id.delete_listened)
        assertEquals(listOf(b), names())
        assertEquals(listOf("$b.wav"), files())
        assertEquals(listOf(b), rowNames(activity))
    }

    @Test
    fun settingsMenuItemShowsTheSettings() {
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        // The settings fragment is found by the tag Const.TAG.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(Const.TAG) is PreferenceFragmentMobile)
    }
}
