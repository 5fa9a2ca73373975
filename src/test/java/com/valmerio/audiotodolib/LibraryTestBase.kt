/*
 * Shared Robolectric fixture for the library tests. Before each test, clean wipes both Realm
 * tables, the recordings folder and the default preferences. The helpers read the store and folder
 * back in a fixed order, so tests can compare plain lists.
 */
package com.valmerio.audiotodolib

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import com.valmerio.audiotodolib.data.RealmCheck
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.FileUtils
import io.realm.Realm
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Each test starts from an empty store, an empty recordings folder and default preferences.
 */
abstract class LibraryTestBase {
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        // RealmCheck rows are wiped along with records, so no state from an earlier test's
        // database check carries over.
        Realm.getDefaultInstance().executeTransaction {
            it.where(Record::class.java).findAll().deleteAllFromRealm()
            it.where(RealmCheck::class.java).findAll().deleteAllFromRealm()
        }
        FileUtils.getRecDir(context).listFiles()?.forEach { it.delete() }
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, giving background threads (recorder, downloads) time. */
    fun waitFor(done: () -> Boolean) {
        // Runs up to 501 rounds, each sleeping about 20 ms, so roughly ten seconds pass before the
        // test fails.
        for (i in 0..500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Sorted by name, so a prefixed "!_c" comes before "a" because '!' sorts below letters.
     */
    fun records(): List<Record> = Realm.getDefaultInstance().where(Record::class.java).findAllSorted("name")

    fun names() = records().map { it.name }

    fun files() = FileUtils.getRecDir(context).list()!!.sorted()

    fun addRecord(record: Record) = Realm.getDefaultInstance().executeTransaction { it.insertOrUpdate(record) }

    /**
     * Four zero bytes are enough, since callers only need a file to exist under the ".wav" name.
     */
    fun addFile(name: String): File = File(FileUtils.getRecDir(context), "$name.wav").apply { writeBytes(ByteArray(4)) }
}
