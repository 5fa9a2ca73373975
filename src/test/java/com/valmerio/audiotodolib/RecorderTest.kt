/*
 * Drives a real SoundRecorder run under Robolectric and collects the saved and stopped events from
 * the default EventBus. The test class receives them because it registers itself before each test
 * and unregisters after. record reads the name the recorder will use before starting, then waits
 * until a stop event arrives.
 */
package com.valmerio.audiotodolib

import com.valmerio.audiotodolib.data.FileSavedEvent
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.SoundRecorder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecorderTest : LibraryTestBase() {
    val events = ArrayList<Any>()

    @Subscribe
    fun onSaved(event: FileSavedEvent) {
        events.add(event)
    }

    @Subscribe
    fun onStopped(event: StopRecordEvent) {
        events.add(event)
    }

    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun record(marked: Boolean): String {
        // Read before the start call, so the test knows the name this run will use.
        val name = SoundRecorder.generateFileName()
        SoundRecorder.startRecordingAndSync(null, context, false)
        // Gives the background recorder time to capture audio before marking and stopping.
        Thread.sleep(300)
        SoundRecorder.setMarked(marked)
        SoundRecorder.stopRecording()
        waitFor { events.any { it is StopRecordEvent } }
        return name
    }

    @Test
    fun recordingLeavesWaveFileAndRecord() {
        val name = record(false)
        assertEquals(listOf(name), names())
        assertTrue(!records()[0].isMarked && records()[0].isFromQuickRecord)
        assertEquals(listOf("$name.wav"), files())
        val wav = File(FileUtils.getRecDir(context), "$name.wav").readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(name, (events[0] as FileSavedEvent).fileName)
        // The saved event arrives first, carrying the bare name, and the stop event follows.
        assertTrue(events[1] is StopRecordEvent)
    }

    @Test
    fun markedRecordingGetsMarkedNameAndFile() {
        val name = record(true)
        // Marking adds the "!_" prefix to both the record name and the file name.
        assertEquals(listOf("!_$name"), names())
        assertTrue(records()[0].isMarked)
        assertEquals(listOf("!_$name.wav"), files())
    }
}
