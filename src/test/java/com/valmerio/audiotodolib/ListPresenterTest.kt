/*
 * Runs ListPresenter against the real default Realm. The observer stores each emitted list as
 * names, so a test can check both the order and how many emissions happened.
 */
package com.valmerio.audiotodolib

import android.preference.PreferenceManager
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.presenter.ListPresenter
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observer

@RunWith(RobolectricTestRunner::class)
class ListPresenterTest : LibraryTestBase() {
    val lists = ArrayList<List<String>>()
    val observer = object : Observer<List<Record>> {
        override fun onNext(t: List<Record>) {
            lists.add(t.map { it.name })
        }

        override fun onCompleted() {}
        // Rethrows, so a stream error fails the test instead of being dropped.
        override fun onError(e: Throwable) = throw e
    }

    @Test
    fun deliversMarkedFirstThenByNameAndAgainAfterChange() {
        listOf("b", "c").forEach { addRecord(Record(it)) }
        addRecord(Record("a", isMarked = true))
        ListPresenter.onCreate(observer, Realm.getDefaultInstance(), context)
        // Expects the first list to arrive during subscribe itself, before any later change or
        // looper idling.
        assertEquals(listOf(listOf("a", "b", "c")), lists)
        Model.setMarked("a", false)
        assertEquals(listOf("a", "b", "c"), lists.last())
        Model.setMarked("c", true)
        // Marking c moves it ahead of the now-unmarked a. Marked records come first, then the rest
        // in name order.
        assertEquals(listOf("c", "a", "b"), lists.last())
        ListPresenter.onDestroy()
        val count = lists.size
        Model.setMarked("b", true)
        // A change after onDestroy must not add a list, which shows the subscription was
        // cancelled.
        assertEquals(count, lists.size)
    }

    @Test
    fun descendingSortPreferenceReversesNames() {
        listOf("a", "b").forEach { addRecord(Record(it)) }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Const.KEY_SORT, true).commit()
        ListPresenter.onCreate(observer, Realm.getDefaultInstance(), context)
        // Unsubscribing at once still leaves the one list emitted on subscribe, and the pull-style
        // getRecords follows the same descending preference.
        ListPresenter.onDestroy()
        assertEquals(listOf(listOf("b", "a")), lists)
        assertEquals(listOf("b", "a"), ListPresenter.getRecords(Realm.getDefaultInstance(), context).map { it.name })
    }
}
