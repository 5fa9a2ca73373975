/*
 * Gives the records screens Model's record list, sorted by name in ascending or descending order.
 * onCreate subscribes an observer to Model's live stream, and onDestroy cancels that subscription.
 * getRecords returns a sorted query directly. Both read the sort preference on every call.
 */
package com.valmerio.audiotodolib.presenter

import android.content.Context
import android.preference.PreferenceManager

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.Model

import io.realm.Realm
import io.realm.RealmResults

import rx.Observer
import rx.Subscription

/**
 * Feeds the records screens the live records list, sorted as the use_desc_sort preference says.
 */
object ListPresenter {

    /**
     * This is one slot for the whole object, so a second onCreate replaces the stored reference.
     */
    private var subscription: Subscription? = null

    fun onCreate(observer: Observer<List<Record>>, realm: Realm, context: Context) {
        subscription = Model.getRecords(realm, isDescSort(context)).subscribe(observer)
    }

    fun onDestroy() {
        subscription?.unsubscribe()
    }

    fun getRecords(realm: Realm, context: Context): RealmResults<Record> =
            Model.getRecordsListSorted(realm, isDescSort(context))

    private fun isDescSort(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_SORT, false)
}
