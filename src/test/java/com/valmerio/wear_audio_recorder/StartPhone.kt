/*
 * texts walks a view tree depth-first and collects the text of each shown TextView that is not
 * empty. The test starts the phone's main activity with both permissions granted, prints those
 * texts and checks them. It has no base class, so it runs without PhoneTestBase's setup and
 * teardown.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The texts a view shows on screen.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Starts the phone app as the launcher does and prints what its screen shows:
 * mvn -q test -Dtest=StartPhone
 */
@RunWith(RobolectricTestRunner::class)
class StartPhone {
    @Test
    fun start() {
        // Both permissions are granted before setup, so the activity starts as it would for a user
        // who has allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivityMobile::class.java).setup().get()
        // Drains the main looper so posted layout and text updates are done before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(activity.window.decorView)
        println("Phone app shows: $shown")
        // Passes when any shown TextView reads exactly "Audio Recorder", wherever it sits in the
        // tree.
        assertTrue(shown.contains("Audio Recorder"))
    }
}
