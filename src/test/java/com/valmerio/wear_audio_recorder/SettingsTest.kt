/*
 * Opens the settings fragment from the options menu of a fresh main activity and drives its
 * preferences by key, pressing buttons on the latest AlertDialog shown. Each test checks what a
 * click leads to: the stored preference, the preference title, the records and files, the items
 * put on the data layer, or the notification. The test object subscribes to EventBus only around
 * the sort click, so it counts just the SortChangedEvent that click posts.
 */
package com.valmerio.wear_audio_recorder

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.PrefHelper
import com.valmerio.wear_audio_recorder.other.SortChangedEvent
import com.valmerio.wear_audio_recorder.service.MobileService
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import com.valmerio.wear_audio_recorder.view.fragments.PreferenceFragmentMobile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen (PreferenceFragmentMobile) opened from the options menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : PhoneTestBase() {
    private val a = "01.01 10.00.00"
    private val b = "01.01 11.00.00"
    /**
     * Counts the events received while this test is registered.
     */
    private var sortEvents = 0
    /**
     * Set by settings(), so a test can go back to the records list afterwards.
     */
    private lateinit var activity: MainActivityMobile

    /**
     * EventBus finds this handler through the annotation when the test registers.
     */
    @Subscribe
    fun onSort(event: SortChangedEvent) {
        sortEvents++
    }

    private fun settings(): PreferenceFragmentMobile {
        activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        // The cast fails if some other fragment holds Const.TAG.
        return activity.supportFragmentManager.findFragmentByTag(Const.TAG) as PreferenceFragmentMobile
    }

    /**
     * The idle lets any dialog or fragment change the click starts settle before the next step.
     */
    private fun PreferenceFragmentMobile.click(key: String) {
        findPreference(key).performClick()
        idle()
    }

    /**
     * Acts only on the most recent dialog, so call it right after the click that opened it.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Returns the notification posted with id 1, or null if there is none.
     */
    private fun notification() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    @Test
    fun maxLengthTakesOnlyANumber() {
        val f = settings()
        // Each entry reopens the edit dialog, since pressing the positive button closes it.
        val enter = { text: String ->
            f.click("max_length")
            ShadowDialog.getLatestDialog().findViewById<EditText>(android.R.id.edit).setText(text)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        // Text that is not a number shows a toast and leaves both the stored length of 120 and the
        // title unchanged.
        enter("abc")
        assertEquals("Incorrect number", ShadowToast.getTextOfLatestToast())
        assertEquals(120, PrefHelper.getMaxLength(context))
        assertEquals("Max record length: 120 sec", f.findPreference("max_length").title)
        // A valid number is stored and the title follows it.
        enter("30")
        assertEquals(30, PrefHelper.getMaxLength(context))
        assertEquals("Max record length: 30 sec", f.findPreference("max_length").title)
    }

    @Test
    fun chosenRecordRateIsSavedAndShownInTheTitle() {
        val f = settings()
        // The title shows the default rate before any choice is made.
        assertEquals("Record rate: 16000Hz", f.findPreference("rec_rate").title)
        f.click("rec_rate")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 2 of the list is the 44100 Hz entry, as the assertions below expect.
        list.performItemClick(null, 2, 2)
        idle()
        assertEquals(44100, PrefHelper.getRate(context))
        assertEquals("Record rate: 44100Hz", f.findPreference("rec_rate").title)
    }

    @Test
    fun descendingSortFlipsTheRecordsOrder() {
        addRecord(Record(a)); addFile(a); addRecord(Record(b)); addFile(b)
        // Registered only for the click; the finally block unregisters even if the click throws.
        EventBus.getDefault().register(this)
        try {
            settings().click("use_desc_sort")
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // One click must post exactly one sort event.
        assertEquals(1, sortEvents)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_SORT, false))
        // Going back leaves settings and shows the records list again.
        activity.onBackPressed()
        idle()
        // Descending order puts the later record, b, first.
        assertEquals(listOf(b, a), rowNames(activity))
    }

    @Test
    fun deleteListenedResyncAndDeleteAllAfterConfirmation() {
        addRecord(Record(a).apply { isListened = true }); addFile(a); addRecord(Record(b)); addFile(b)
        val f = settings()
        // Only a is listened, so only a is removed.
        f.click("Delete listened")
        assertEquals(listOf(b), names())
        // a's file is put back with no record; the resync must rebuild a's record from that file.
        addFile(a)
        f.click("ReSync Database")
        assertEquals(listOf(a, b), names())
        f.click("Delete all")
        // The negative button leaves both records in place.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(a, b), names())
        f.click("Delete all")
        // The positive button deletes every record and every file.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), names())
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun watchAndServiceButtons() {
        val f = settings()
        f.click("Sync with watch (wear)")
        f.click("test_msg")
        // Each of the two preferences puts one item, on these paths and in click order.
        assertEquals(listOf(Const.REQUEST_UPDATE, Const.TEST_MSG_FROM_PHONE), items.map { it.first })
        assertEquals("Check wear", ShadowToast.getTextOfLatestToast())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Clearing the started services makes nextStartedService return the restart.
        app.clearStartedServices()
        f.click("Restart service")
        assertEquals(MobileService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test
    fun notificationSwitchShowsAndHidesTheRecordNotification() {
        val f = settings()
        // The first click turns the switch on and posts the start layout; the second turns it off
        // and removes the notification.
        f.click("KEY_NOTIF")
        assertEquals(R.layout.notif_start, notification().contentView.layoutId)
        assertTrue(PrefHelper.isEnableNotif(context))
        f.click("KEY_NOTIF")
        assertNull(notification())
    }

    @Test
    fun supportOpensTheDonationDialog() {
        settings().click("support")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists these three product ids, in this order.
        assertEquals(listOf("pro", "pro2", "pro_sub"), (0..2).map { dialog.listView.adapter.getItem(it) })
    }
}
