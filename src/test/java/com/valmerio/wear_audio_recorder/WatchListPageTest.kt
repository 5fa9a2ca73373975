/*
 * Drives the records list page of the watch's main activity with two stored records: "a", synced
 * with the phone, and "!_b", marked and unsynced, each with a file. Each test opens the page
 * through startWatch, taps rows or the buttons under the list, and checks the store, the record
 * files, the data items sent to the phone, the player's state and the drawn rows. Rows are read
 * through the base class's rows(), which lays the list out so that every row exists.
 */
package com.valmerio.wear_audio_recorder

import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.wearable.view.WearableListView
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.wear_audio_recorder.view.list.ListRecordsFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** The records list, the first page of MainActivityWear. */
@RunWith(RobolectricTestRunner::class)
class WatchListPageTest : WatchTestBase() {
    /**
     * Bytes written only into the file of "!_b", so the asset sent for that record can be compared
     * byte for byte; the file of "a" is left as addFile makes it.
     */
    private val audio = byteArrayOf(82, 73, 70, 70, 1, 2, 3)

    @Before
    fun twoRecords() {
        addRecord(Record("a").apply { isSyncedWithPhone = true })
        addRecord(Record("!_b", isMarked = true))
        addFile("a")
        addFile("!_b").writeBytes(audio)
    }

    /**
     * The activity is closed after the test by the closer that startWatch registers.
     */
    private fun listPage(): View = page<ListRecordsFragment>(startWatch())
    private fun rows(page: View) = rows(page.findViewById<WearableListView>(R.id.wearable_list))
    private fun shown(page: View, id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The resource id the play button's drawable was built from, which lets the tests tell the
     * play icon from the pause icon.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.play_button).drawable).createdFromResId

    @Test
    fun showsRecordsMarkedFirstUnsyncedUnderlinedMarkedRed() {
        val page = listPage()
        val names = rows(page).map { text(it) }
        assertEquals(listOf("!_b", "a"), names.map { it.text.toString() })
        // Row 0 is the unsynced "!_b", and its whole three-character name is expected to carry one
        // underline span.
        assertTrue((names[0].text as Spanned).getSpans(0, 3, UnderlineSpan::class.java).size == 1)
        // "a" is synced, so its text may be a plain string or a span-free Spanned.
        assertFalse(names[1].text is Spanned && (names[1].text as Spanned).getSpans(0, 1, UnderlineSpan::class.java).isNotEmpty())
        assertEquals(ContextCompat.getColor(context, R.color.redMark), names[0].currentTextColor)
        assertEquals(ContextCompat.getColor(context, R.color.white), names[1].currentTextColor)
        assertTrue(shown(page, R.id.sync_all) && shown(page, R.id.delete_synced) && !shown(page, R.id.no_records_wear))
    }

    @Test
    fun syncsOneRecordWithItsFile() {
        val page = listPage()
        // Drops whatever the activity put while starting, so single() below counts only what the
        // tap sends.
        clearSent()
        text(rows(page)[0]).performClick()
        // One data map is expected, holding the record's name, its file as an asset keyed by that
        // name, and its mark flag under MARK_MASK plus the name.
        val item = sent(Const.SEND_NEW_RECORDS).single()
        assertEquals("!_b", item.getString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA))
        assertArrayEquals(audio, bytes(item.getAsset("!_b")))
        assertTrue(item.getBoolean(Const.MARK_MASK + "!_b"))
    }

    @Test
    fun deletesOneRecordAndItsFile() {
        val page = listPage()
        rows(page)[0].findViewById<View>(R.id.delete_button).performClick()
        // Lets queued work finish before the store, the files and the list are checked.
        idle()
        assertEquals(listOf("a"), names())
        assertEquals(listOf("a.wav"), files())
        assertEquals(listOf("a"), rows(page).map { text(it).text.toString() })
    }

    @Test
    fun playsOneRecordUntilItEnds() {
        val file = addFile("a")
        // Robolectric's player needs media info registered for a data source; this gives the file
        // of "a" a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of whichever MediaPlayer the app creates, so the test can read its
        // state.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        val page = listPage()
        // Row 1 is "a", because the marked "!_b" is listed first.
        rows(page)[1].findViewById<View>(R.id.play_button).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp, icon(rows(page)[1]))
        // Moving the main looper 1100 ms on, past the 1000 ms duration, lets the player complete;
        // idle() then runs the follow-up work that flags the record as listened and restores the
        // play icon.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        idle()
        assertTrue(records().first { it.name == "a" }.isListened)
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp, icon(rows(page)[1]))
    }

    @Test
    fun syncAllAsksThePhoneForTheUnsyncedRecords() {
        addRecord(Record("c"))
        val page = listPage()
        clearSent()
        page.findViewById<TextView>(R.id.sync_all).performClick()
        // Only the unsynced names are requested, "!_b" and the new "c", comma-joined; the synced
        // "a" is left out.
        assertEquals("!_b,c", sent(Const.REQUEST_MISSED_RECORDS).single().getString(Const.RECORDS_NAMES_FROM_WEAR))
    }

    @Test
    fun deleteSyncedRemovesSyncedRecordsAndFiles() {
        val page = listPage()
        clearSent()
        page.findViewById<TextView>(R.id.delete_synced).performClick()
        idle()
        // Only the synced "a" and its file go; one confirmation reports it.
        assertEquals(listOf("!_b"), names())
        assertEquals(listOf("!_b.wav"), files())
        assertEquals(listOf("Synchronized records deleted"), confirmations())
    }

    @Test
    fun listFollowsTheStoreAndASecondPlayTapStops() {
        val page = listPage()
        addRecord(Record("c"))
        // "c" was added after the page was shown and is still expected as the third row, without
        // reopening the page.
        assertEquals(listOf("!_b", "a", "c"), rows(page).map { text(it).text.toString() })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(addFile("c"))), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        rows(page)[2].findViewById<View>(R.id.play_button).performClick()
        rows(page)[2].findViewById<View>(R.id.play_button).performClick()
        // The second tap on the same row stops playback; END is the state MediaPlayer enters after
        // release().
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp, icon(rows(page)[2]))
        // Row 0 is deleted three times, emptying the list, which must then hide both buttons and
        // show the empty label.
        repeat(3) { rows(page)[0].findViewById<View>(R.id.delete_button).performClick() }
        assertEquals(0, rows(page).size)
        assertTrue(!shown(page, R.id.sync_all) && !shown(page, R.id.delete_synced) && shown(page, R.id.no_records_wear))
    }
}
