/*
 * Taps rows of the watch's settings list and checks the label each row shows afterwards, the
 * stored preferences, and the toasts, confirmations and messages each action gives. Every test
 * opens the page with startSettings, which also drops what the activity sent while starting; value
 * rows are matched by the prefix of their label.
 */
package com.valmerio.wear_audio_recorder

import android.preference.PreferenceManager
import android.support.wearable.view.WearableListView
import android.widget.TextView
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.PrefHelper
import com.valmerio.wear_audio_recorder.view.settings.SettingsFragmentWear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings rows, the third page of MainActivityWear. */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsPageTest : WatchTestBase() {
    private lateinit var list: WearableListView

    /**
     * An exact label match wins; otherwise the first row whose text starts with the label, as
     * value rows read "label: value".
     */
    private fun row(label: String): TextView = rows(list).map { text(it) }.let { texts ->
        texts.firstOrNull { it.text.toString() == label } ?: texts.first { it.text.startsWith(label) }
    }
    private fun tap(label: String): String {
        // The row is looked up again after the click, because its text changes.
        row(label).performClick()
        return row(label).text.toString()
    }
    private fun pref(key: String) = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)

    private fun startSettings() {
        // The settings page's view is the list itself.
        list = page<SettingsFragmentWear>(startWatch()) as WearableListView
        clearSent()
    }

    @Test
    fun valueRowsCycleAndToggleRowsSwitch() {
        startSettings()
        // Each tap moves the rate one step: 44000, then 8000, then 16000.
        assertEquals(listOf(44000, 8000, 16000).map { "Record rate: $it" }, (1..3).map { tap("Record rate: ") })
        assertEquals(listOf(300, 1200, 9000, 60, 120).map { "Max rec lenght: $it" }, (1..5).map { tap("Max rec lenght: ") })
        assertEquals("Del after sync: false", tap("Del after sync: "))
        assertFalse(PrefHelper.isDelAfterSync(context))

        assertEquals("Confirmation Animation: OFF", tap(Const.CONFIRMATION_ANIMATION))
        tap(Const.DEL_ALL_SYNCED)
        // With the confirmation animation off, the message is shown as a toast and no confirmation
        // activity starts.
        assertTrue(ShadowToast.showedToast("Synchronized records deleted") && confirmations().isEmpty())
        assertEquals("Show toast: OFF", tap(Const.SHOW_TOAST + ":"))
        assertFalse(pref(Const.KEY_SHOW_TOAST))
        val toasts = ShadowToast.shownToastCount()
        tap(Const.DEL_ALL_SYNCED)
        // With toasts off, the same action shows no new toast.
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals("Show all toast (debug): ON", tap(Const.SHOW_TOAST_DEBUG))
        assertTrue(pref(Const.KEY_SHOW_TOAST_DEBUG))
    }

    @Test
    fun actionRowsSyncTestDeleteAndResync() {
        addRecord(Record("a").apply { isSyncedWithPhone = true })
        addRecord(Record("b"))
        addFile("a")
        addFile("b")
        startSettings()

        tap(Const.SYNC_ALL_FORCED)
        val request = sent(Const.REQUEST_MISSED_RECORDS_FORCE).single()
        // The forced request names every record, the synced "a" included; the order is not
        // checked.
        assertEquals(setOf("a", "b"), request.getString(Const.RECORDS_NAMES_FROM_WEAR)!!.split(",").toSet())
        tap("Test Msg to Phone")
        assertEquals(1, sent(Const.TEST_MSG_FROM_WEAR).size)
        assertEquals("Check Phone", ShadowToast.getTextOfLatestToast())

        tap(Const.DEL_ALL_SYNCED)
        assertEquals(listOf("b"), names())
        assertEquals(listOf("b.wav"), files())

        // "x" has no file and "c" has no record; after the reset the stored names are expected to
        // match the files.
        addRecord(Record("x"))
        addFile("c")
        tap(Const.RESET_DB)
        assertEquals(listOf("b", "c"), names())

        tap(Const.DEL_ALL)
        assertEquals(emptyList<String>(), names())
        assertEquals(emptyList<String>(), files())
        // One confirmation per action, in order; the delete-synced message comes first.
        assertEquals(listOf("Synchronized records deleted", Const.RESET_DB, Const.DEL_ALL), confirmations())
    }
}
