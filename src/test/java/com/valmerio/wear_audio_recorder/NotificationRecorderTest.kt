package com.valmerio.wear_audio_recorder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import com.valmerio.audiotodolib.Const
import com.valmerio.wear_audio_recorder.service.LockListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The recorder in the notification, shown at start when the notification setting is on, driven by its buttons. */
@RunWith(RobolectricTestRunner::class)
class NotificationRecorderTest : PhoneTestBase() {
    private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun shown() = shadowOf(manager).getNotification(LockListener.ID)

    /** The shown notification's layout; Android 8+ drops a notification whose channel does not exist (Robolectric shows it). */
    private fun layout(): Int {
        assertNotNull(shown().channelId?.let { manager.getNotificationChannel(it) })
        return shown().contentView.layoutId
    }

    /**
     * Taps a button of the shown notification; its PendingIntent broadcasts to LockListener. The app targets
     * SDK 34, where Android throws for a PendingIntent stating neither FLAG_IMMUTABLE nor FLAG_MUTABLE
     * (Robolectric does not), so the button's intent (request code 0 for rec, 1 for marked) must be immutable.
     */
    private fun tap(id: Int) {
        val button = Intent(context, LockListener::class.java)
        assertNotNull(PendingIntent.getBroadcast(context, if (id == R.id.marked) 1 else 0, button, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        shown().contentView.apply(context, FrameLayout(context)).findViewById<View>(id).performClick()
        idle()
    }

    @Before
    fun notificationOn() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Const.KEY_NOTIF, true).commit()
        startMain()
    }

    @Test
    fun buttonsRecordAMarkedRecord() {
        assertEquals(R.layout.notif_start, layout())
        tap(R.id.rec)
        assertEquals(R.layout.notif_prepare, layout())
        tap(R.id.rec)
        assertEquals(R.layout.notif_stop, layout())
        Thread.sleep(300)
        tap(R.id.marked)
        assertEquals(R.layout.notif_stop_marked, layout())
        tap(R.id.rec)
        assertEquals(R.layout.notif_start, layout())
        waitFor { records().isNotEmpty() }
        val record = records().single()
        assertTrue(record.isMarked && record.name.startsWith(Const.MARK_FILE))
        assertEquals(listOf("${record.name}.wav"), files())
    }

    @Test
    fun unconfirmedPrepareFallsBackToStartAfterThreeSeconds() {
        tap(R.id.rec)
        idleFor(2900)
        assertEquals(R.layout.notif_prepare, layout())
        idleFor(200)
        assertEquals(R.layout.notif_start, layout())
        assertEquals(emptyList<String>(), names())
    }
}
