/*
 * Starts MobileService through Robolectric, feeds it data items shaped like the watch's, and reads
 * the service's replies from the items list that PhoneTestBase collects. fromWatch builds a
 * PutDataMapRequest, lets Model.updateDataMap add its fields, puts the request as urgent and idles
 * so the listeners run. Tests then wait for the records to appear, inspect the saved WAV files and
 * check the acknowledgement items. The service is created before each test and destroyed after it,
 * so every test begins with a fresh listening service.
 */
package com.valmerio.wear_audio_recorder

import android.preference.PreferenceManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.AudioConverter
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.service.MobileService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** MobileService, started as Android does, answering the data items the watch puts on the data layer. */
@RunWith(RobolectricTestRunner::class)
class MobileServiceTest : PhoneTestBase() {
    /**
     * The three record names follow the DD.MM HH.MM.SS form and sort a, b, c by time.
     */
    private val a = "01.01 10.00.00"
    private val b = "01.01 11.00.00"
    private val c = "01.01 12.00.00"
    /**
     * Holds 64 bytes with the values 0 to 63, so any shift or truncation of the sound shows up in
     * a byte comparison.
     */
    private val pcm = ByteArray(64) { it.toByte() }
    private lateinit var service: ServiceController<MobileService>

    @Before
    fun startService() {
        // create() takes the service only through onCreate; the idle lets anything it posts run
        // before the first item is put.
        service = Robolectric.buildService(MobileService::class.java).create()
        idle()
    }

    @After
    fun stopService() {
        service.destroy()
    }

    /** Puts an item as the watch code does (Model.syncRecordWithPhone, WearApiPresenter). */
    private fun fromWatch(path: String, fill: DataMap.() -> Unit) {
        val request = PutDataMapRequest.create(path)
        request.dataMap.fill()
        // Runs after fill, so whatever updateDataMap adds sits next to the test's own keys.
        Model.updateDataMap(request)
        // setUrgent asks for immediate delivery; the idle that follows runs the listeners queued
        // on the main looper.
        Wearable.DataApi.putDataItem(GoogleApiClient.Builder(context).addApi(Wearable.API).build(), request.asPutDataRequest().setUrgent())
        idle()
    }

    /**
     * Reads the whole name.wav file from the records directory and throws if the service never
     * wrote it.
     */
    private fun bytes(name: String) = File(FileUtils.getRecDir(context), "$name.wav").readBytes()

    @Test
    fun newRecordsAreSavedAsWaveFilesAndAcknowledged() {
        // The marked record's name starts with MARK_FILE, and its mark flag is keyed by MARK_MASK
        // plus that full name.
        val marked = Const.MARK_FILE + b
        fromWatch(Const.SEND_NEW_RECORDS) {
            // The names with sound travel as one comma-separated string, and each name is also the
            // key of its asset.
            putString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA, "$a,$marked")
            putAsset(a, Asset.createFromBytes(pcm))
            putAsset(marked, Asset.createFromBytes(pcm))
            putBoolean(Const.MARK_MASK + marked, true)
        }
        // Saving happens asynchronously, so the test polls until both records exist before it
        // reads the reply.
        waitFor { records().size == 2 }
        // single() fails if the service acknowledged in more than one item or in none.
        val reply = items(Const.UPLOADED_RESPONSE_FROM_MOBILE).single()
        assertTrue(reply.getBoolean(a) && reply.getBoolean(marked))
        // A marked record is named, like its file, with the mark prefix; every record has its file,
        // a WAV made of the raw sound sent.
        assertEquals(listOf(Const.MARK_FILE + b to true, a to false), records().map { it.name to it.isMarked })
        assertEquals(records().map { "${it.name}.wav" }, files())
        records().forEach {
            // Each saved file must start with the RIFF tag of a WAV header.
            assertEquals("RIFF", String(bytes(it.name), 0, 4))
            // The canonical WAV header is 44 bytes long, so the 64 sent bytes must follow it
            // unchanged at offsets 44 to 107.
            assertArrayEquals(pcm, bytes(it.name).copyOfRange(44, 44 + pcm.size))
        }
    }

    @Test
    fun itemsOfANewWatchAreSavedAsSentAndOnlyNamesWithSoundAreAcknowledged() {
        val marked = Const.MARK_FILE + b
        fromWatch(Const.SEND_NEW_RECORDS) {
            // c is named but gets no asset, so there is no sound for it to save.
            putString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA, "$a,$marked,$c")
            putAsset(a, Asset.createFromBytes(pcm))
            putAsset(marked, Asset.createFromBytes(pcm))
            // With KEY_NEW_WEAR set, the assets are stored as sent: bytes(a) equals pcm exactly,
            // with no header added below.
            putBoolean(Const.KEY_NEW_WEAR, true)
            putBoolean(Const.MARK_MASK + marked, true)
        }
        waitFor { records().size == 2 }
        assertEquals(listOf(marked to true, a to false), records().map { it.name to it.isMarked })
        assertArrayEquals(pcm, bytes(a))
        assertArrayEquals(pcm, bytes(marked))
        val reply = items(Const.UPLOADED_RESPONSE_FROM_MOBILE).single()
        assertTrue(reply.getBoolean(a) && reply.getBoolean(marked))
        // c had no asset, so the reply has no key for it at all rather than a false value.
        assertFalse(reply.keySet().contains(c))
        // A recording the watch saved as WAV and syncs itself is stored byte for byte.
        val file = FileUtils.getFileNew(context, c, false)!!.apply { writeBytes(pcm) }
        AudioConverter.rawToWave(file, context, false)
        val saved = file.readBytes()
        // syncRecordWithPhone sends the saved file over the data layer, and the phone must store
        // exactly those bytes, header included.
        Model.syncRecordWithPhone(c, GoogleApiClient.Builder(context).addApi(Wearable.API).build(), false)
        waitFor { records().size == 3 }
        assertArrayEquals(saved, bytes(c))
    }

    @Test
    fun missedRecordsRequestGetsTheNamesThePhoneLacks() {
        // The phone already holds a, so only b and c count as missing.
        addRecord(Record(a))
        // The trailing comma leaves an empty last name, which must not show up in the reply.
        fromWatch(Const.REQUEST_MISSED_RECORDS) { putString(Const.RECORDS_NAMES_FROM_WEAR, "$a,$b,$c,") }
        // The expected answer "b,c" drops a and has no trailing comma.
        assertEquals("$b,$c", items(Const.RESPONSE_MISSED_RECORDS).single().getString(Const.RECORDS_NAMES_FROM_PHONE))
        // When nothing is missing, the phone answers on a different path and echoes back the names
        // it was asked about.
        fromWatch(Const.REQUEST_MISSED_RECORDS) { putString(Const.RECORDS_NAMES_FROM_WEAR, a) }
        assertEquals(a, items(Const.RESPONSE_NO_MISSED_RECORDS).single().getString(Const.RECORDS_NAMES_IN_REQUEST))
    }

    @Test
    fun analyticsEventsAreNotShownWhileOtherItemsAre() {
        // commit writes at once, so the debug-toast setting is in place before the first item
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Const.KEY_SHOW_TOAST_DEBUG, true).commit()
        fromWatch(Const.EVENT_MSG) { putString(Const.EVENT_MSG_KEY, "watch opened") }
        // Event items show no toast, even with debug toasts switched on.
        assertEquals(0, ShadowToast.shownToastCount())
        fromWatch(Const.TEST_MSG_FROM_WEAR) {}
        assertEquals("Test msg from wear", ShadowToast.getTextOfLatestToast())
        // The count goes from 0 to 2 on the test message alone, so that one item raises two
        // toasts, with its own text shown last.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
