/*
 * Runs the watch's service the way Android creates it and plays the phone's replies onto the data
 * layer with asPhone, then checks which records are deleted or flagged as synced, what the service
 * sends back, and the confirmations and toasts. The three records set up before each test are "a"
 * and the marked "!_b", both unsynced with distinct file contents, and "c", synced with a plain
 * file. Besides the phone's replies, the tests trigger syncing with a saved-file event on EventBus
 * and with a direct call to onPeerConnected.
 */
package com.valmerio.wear_audio_recorder

import com.google.android.gms.wearable.Node
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.FileSavedEvent
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.PrefHelper
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** WearService as Android creates it, answering the phone's replies and syncing on its own. */
@RunWith(RobolectricTestRunner::class)
class WearServiceTest : WatchTestBase() {
    /**
     * Distinct contents, so each sent asset can be matched to its record.
     */
    private val audioA = byteArrayOf(1, 2, 3)
    private val audioB = byteArrayOf(4, 5)

    @Before
    fun threeRecords() {
        addRecord(Record("a"))
        addRecord(Record("!_b", isMarked = true))
        addRecord(Record("c").apply { isSyncedWithPhone = true })
        addFile("a").writeBytes(audioA)
        addFile("!_b").writeBytes(audioB)
        addFile("c")
    }

    private fun synced() = records().filter { it.isSyncedWithPhone }.map { it.name }
    private fun requested(path: String = Const.REQUEST_MISSED_RECORDS) = sent(path).map { it.getString(Const.RECORDS_NAMES_FROM_WEAR) }
    /**
     * The phone's reply, with one true flag keyed by each uploaded name.
     */
    private fun uploaded(vararg names: String) = asPhone(Const.UPLOADED_RESPONSE_FROM_MOBILE) { map -> names.forEach { map.putBoolean(it, true) } }

    @Test
    fun uploadedResponseDeletesTheUploadedRecordsAndFiles() {
        startService()
        uploaded("a", "!_b")
        idle()
        assertEquals(listOf("c"), names())
        assertEquals(listOf("c.wav"), files())
        // The confirmation lists "!_b" before "a", not in the order the reply put them.
        assertEquals(listOf("Uploaded [!_b, a]"), confirmations())
    }

    @Test
    fun uploadedResponseFlagsWhenNotDeletingAndIsQuietForALoneQuickRecord() {
        // With deleting after sync off, uploaded records are only flagged as synced and their
        // files stay.
        PrefHelper.setDelAfterSync(context, false)
        addRecord(Record("q", isFromQuickRecord = true))
        startService()
        uploaded("a")
        uploaded("q")
        idle()
        assertEquals(listOf("a", "c", "q"), synced())
        assertEquals(listOf("!_b.wav", "a.wav", "c.wav"), files())
        // The upload of "q" alone, a quick record, gives no confirmation.
        assertEquals(listOf("Uploaded [a]"), confirmations())
    }

    @Test
    fun missedRecordsResponseSendsThoseRecordsFiles() {
        startService()
        clearSent()
        asPhone(Const.RESPONSE_MISSED_RECORDS) { it.putString(Const.RECORDS_NAMES_FROM_PHONE, "a,!_b") }
        val item = sent(Const.SEND_NEW_RECORDS).single()
        // The names string is passed back unchanged, with one asset per name.
        assertEquals("a,!_b", item.getString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA))
        assertEquals(setOf("a", "!_b"), item.keySet().filter { item.getAsset(it) != null }.toSet())
        assertArrayEquals(audioA, bytes(item.getAsset("a")))
        assertArrayEquals(audioB, bytes(item.getAsset("!_b")))
        // Only the marked "!_b" carries a true mark flag.
        assertTrue(item.getBoolean(Const.KEY_NEW_WEAR) && item.getBoolean(Const.MARK_MASK + "!_b") && !item.getBoolean(Const.MARK_MASK + "a"))
    }

    @Test
    fun requestUpdateSyncsTheUnsyncedRecords() {
        startService()
        clearSent()
        asPhone(Const.REQUEST_UPDATE) { }
        // Only the two unsynced records are requested, joined with a comma.
        assertEquals(listOf("!_b,a"), requested())
    }

    @Test
    fun noMissedRecordsResponseFlagsTheNamedRecordsSynced() {
        startService()
        asPhone(Const.RESPONSE_NO_MISSED_RECORDS) { it.putString(Const.RECORDS_NAMES_IN_REQUEST, "a") }
        idle()
        // Only the named "a" is flagged; "!_b" stays unsynced.
        assertEquals(listOf("a", "c"), synced())
        assertEquals(listOf("All synced BEFORE"), confirmations())
    }

    @Test
    fun forcedNoMissedRecordsFlagsAllAndAnEmptySyncIsReported() {
        startService()
        // An empty names string flags nothing.
        asPhone(Const.RESPONSE_NO_MISSED_RECORDS) { it.putString(Const.RECORDS_NAMES_IN_REQUEST, "") }
        idle()
        assertEquals(listOf("c"), synced())
        // The forced reply flags every record, whatever names it carries.
        asPhone(Const.RESPONSE_NO_MISSED_RECORDS_FORCE) { it.putString(Const.RECORDS_NAMES_IN_REQUEST, "a") }
        idle()
        assertEquals(listOf("!_b", "a", "c"), synced())
        assertEquals(listOf("All synced BEFORE", "All synced BEFORE (forced)"), confirmations())
        clearSent()
        asPhone(Const.REQUEST_UPDATE) { }
        // With nothing left unsynced, the service sends one empty-sync message and no request, and
        // shows a toast.
        assertEquals(1, sent(Const.RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR).size)
        assertTrue(requested().isEmpty() && ShadowToast.showedToast("Nothing to sync"))
    }

    @Test
    fun savedRecordingIsSynced() {
        startService()
        clearSent()
        // The request covers every unsynced record, not only the one named in the event.
        EventBus.getDefault().post(FileSavedEvent("a"))
        assertEquals(listOf("!_b,a"), requested())
    }

    @Test
    fun connectedPeerSyncsOnlyWhenSomethingIsUnsynced() {
        val service = startService()
        // A minimal peer is enough, since onPeerConnected is called directly.
        val peer = object : Node {
            override fun getId() = "phone-1"
            override fun getDisplayName() = "Phone"
        }
        clearSent()
        service.onPeerConnected(peer)
        assertEquals(listOf("!_b,a"), requested())
        uploaded("a", "!_b")
        idle()
        clearSent()
        service.onPeerConnected(peer)
        // Once nothing is unsynced, a peer connecting sends nothing at all, neither a request nor
        // the empty-sync message.
        assertTrue(requested().isEmpty() && sent(Const.RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR).isEmpty())
    }
}
