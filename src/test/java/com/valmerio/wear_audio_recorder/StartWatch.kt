/*
 * Starts the watch main activity, finds its list, record and settings fragments by type, and
 * prints the visible texts of each in that order. first throws if any of the three fragments has
 * not been added, and view!! fails if one has no view yet. The test passes only if the settings
 * page shows some text.
 */
package com.valmerio.wear_audio_recorder

import android.Manifest
import android.os.Looper
import com.valmerio.wear_audio_recorder.view.list.ListRecordsFragment
import com.valmerio.wear_audio_recorder.view.main.MainActivityWear
import com.valmerio.wear_audio_recorder.view.record.RecordFragmentWear
import com.valmerio.wear_audio_recorder.view.settings.SettingsFragmentWear
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the watch app as the launcher does and prints the texts of its three pages:
 * mvn -q test -Dtest=StartWatch
 */
@RunWith(RobolectricTestRunner::class)
class StartWatch {
    @Test
    fun start() {
        // Both permissions are granted first, as for a user who has allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivityWear::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Looks in the activity's platform fragmentManager, so the pages must be framework
        // fragments to be found.
        val pages = listOf(ListRecordsFragment::class.java, RecordFragmentWear::class.java, SettingsFragmentWear::class.java).map { page ->
            activity.fragmentManager.fragments.first { page.isInstance(it) }.view!!
        }
        // Pages are numbered from 1 in the printed output.
        pages.forEachIndexed { i, page -> println("Watch page ${i + 1} shows: ${texts(page)}") }
        // pages[2] is the settings page, the third type in the list.
        assertTrue(texts(pages[2]).isNotEmpty())
    }
}
