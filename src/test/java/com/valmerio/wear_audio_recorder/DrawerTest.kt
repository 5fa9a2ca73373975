/*
 * Drives the main screen's navigation drawer by passing a menu item straight to
 * onNavigationItemSelected, then checks what each entry shows or launches. open builds a fresh
 * main activity for every call and drains the looper, so the chosen screen is in place before its
 * views are read. started pulls the application's record of launched activities, and each read
 * uses up one launch.
 */
package com.valmerio.wear_audio_recorder

import android.content.Intent
import android.widget.TextView
import com.valmerio.audiotodolib.model.FileUtils
import com.zendesk.sdk.support.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The navigation drawer's help, contact and help-desk entries. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest : PhoneTestBase() {
    /**
     * Each read returns and removes the oldest recorded launch, so read it exactly once for each
     * start a test expects.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * The idle after the selection lets queued fragment work finish before any view is looked up.
     */
    private fun open(item: Int) = startMain().also { it.onNavigationItemSelected(RoboMenuItem(item)); idle() }

    @Test
    fun helpExplainsTheRecordNamesAndShowsTheRecordsFolder() {
        val activity = open(R.id.nav_help)
        assertTrue(activity.findViewById<TextView>(R.id.help_text).text.startsWith("Record format: 01.01 17.01.44 - DD.MM HH.MM.SS"))
        // The expected text is the records directory's absolute path with a trailing slash added.
        assertEquals("Records directory: ${FileUtils.getRecDir(context).absolutePath}/", activity.findViewById<TextView>(R.id.file_dir).text.toString())
    }

    @Test
    fun contactShowsTheAddressAndATapOpensAnEmailChooser() {
        val email = open(R.id.nav_contact).findViewById<TextView>(R.id.contact_email)
        assertEquals("feedback@recorder.example", email.text.toString().trim())
        email.performClick()
        val chooser = started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the email intent in EXTRA_INTENT; the !! fails the test if that
        // extra is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, send.action)
        // Scheme and scheme-specific part are compared as one pair, so a failure reports both
        // values together.
        assertEquals("mailto" to "feedback@recorder.example", send.data!!.scheme to send.data!!.schemeSpecificPart)
        assertEquals("Audio Recorder Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun helpTicketsOpensTheHelpDesk() {
        open(R.id.nav_help_tickets)
        assertEquals(SupportActivity::class.java.name, started.component!!.className)
    }
}
