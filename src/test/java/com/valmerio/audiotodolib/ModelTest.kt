/*
 * Tests Model's bookkeeping of records and files on the shared fixture. Each test seeds Realm rows
 * and ".wav" files, calls one Model operation, and idles the main looper where that operation
 * finishes later. It then compares names, flags and folder contents. The last test checks the WAV
 * header written during migration field by field.
 */
package com.valmerio.audiotodolib

import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.PrefHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ModelTest : LibraryTestBase() {

    @Test
    fun syncRecordsWithDiskRebuildsKeepingFlags() {
        addRecord(Record("a").apply { isListened = true })
        addRecord(Record("b", isMarked = true))
        // "!_c" exists only on disk and carries the mark prefix, so the rebuild has to create it
        // as a marked record.
        listOf("a", "b", "!_c").forEach { addFile(it) }
        Model.syncRecordsWithDisk(context)
        idle()
        assertEquals(listOf("!_c", "a", "b"), names())
        // Names sort as !_c, a, b. c is marked because of its prefix, b keeps its stored mark, and
        // a keeps its listened flag.
        assertEquals(listOf(true, false, true), records().map { it.isMarked })
        assertEquals(listOf(false, true, false), records().map { it.isListened })
    }

    @Test
    fun syncRecordsWithDiskLeavesMatchingCountAlone() {
        addRecord(Record("a"))
        addFile("b")
        Model.syncRecordsWithDisk(context)
        idle()
        assertEquals(listOf("a"), names())
    }

    @Test
    fun deleteListenedRemovesOnlyListenedRecordsAndFiles() {
        addRecord(Record("a").apply { isListened = true })
        addRecord(Record("b"))
        listOf("a", "b").forEach { addFile(it) }
        Model.deleteListened(context)
        assertEquals(listOf("b"), names())
        assertEquals(listOf("b.wav"), files())
    }

    @Test
    fun deleteAllAndDeleteSynchronizedRemoveRecordsAndFiles() {
        addRecord(Record("a").apply { isSyncedWithPhone = true })
        addRecord(Record("b"))
        listOf("a", "b").forEach { addFile(it) }
        Model.deleteSynchronized(context)
        idle()
        assertEquals(listOf("b"), names())
        assertEquals(listOf("b.wav"), files())
        Model.deleteAll(context)
        idle()
        assertEquals(emptyList<String>(), names())
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun setRecordSynchronizedWearFlagsOrDeletes() {
        addRecord(Record("a"))
        addRecord(Record("b"))
        listOf("a", "b").forEach { addFile(it) }
        PrefHelper.setDelAfterSync(context, false)
        Model.setRecordSynchronizedWear("a", context)
        idle()
        assertTrue(records()[0].isSyncedWithPhone)
        // a is synced but b is not yet, so haveNotSync still reports true.
        assertTrue(Model.haveNotSync())
        PrefHelper.setDelAfterSync(context, true)
        Model.setRecordSynchronizedWear("b", context)
        idle()
        assertEquals(listOf("a"), names())
        assertEquals(listOf("a.wav"), files())
        // With delete-after-sync on, b is removed along with its file, leaving only the synced a,
        // and nothing is unsynced any more.
        assertFalse(Model.haveNotSync())
    }

    @Test
    fun checkRealmRebuildsOnlyOnce() {
        addFile("a")
        Model.checkRealm(context)
        idle()
        assertEquals(listOf("a"), names())
        // A second check ignores the new file b, showing the rebuild ran only the first time.
        addFile("b")
        Model.checkRealm(context)
        Model.checkRealmWear(context)
        idle()
        assertEquals(listOf("a"), names())
    }

    @Test
    fun checkRealmWearRebuildsFromDisk() {
        addFile("a")
        Model.checkRealmWear(context)
        idle()
        assertEquals(listOf("a"), names())
    }

    @Test
    fun migrateDbConvertsOldRawFileToWave() {
        // Moves the rate from the 16000 default to 44000, the next step in the cycle, so the
        // header rate is a known value.
        PrefHelper.setNextRate(context)
        val raw = ByteArray(10) { it.toByte() }
        File(FileUtils.getRecDirOld(context), "old").writeBytes(raw)
        Model.migrateDb(context)
        assertTrue(PrefHelper.isMigrated(context))
        assertFalse(File(FileUtils.getRecDirOld(context), "old").exists())
        val wav = File(FileUtils.getRecDir(context), "old.wav").readBytes()
        // 54 = a 44-byte header + 10 data bytes.
        assertEquals(54, wav.size)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFFWAVEfmt data", String(wav, 0, 4) + String(wav, 8, 8) + String(wav, 36, 4))
        // The RIFF size field is 36 + 10 = 46.
        assertEquals(46, header.getInt(4))
        assertEquals(16, header.getInt(16))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(44000, header.getInt(24))
        // The byte rate is 44000 samples × 2 bytes per mono 16-bit sample = 88000.
        assertEquals(88000, header.getInt(28))
        assertEquals(2, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(10, header.getInt(40))
        assertArrayEquals(raw, wav.copyOfRange(44, 54))
    }
}
