/*
 * Shows the watch's list of records with two bulk actions, and gets the records as an Rx observer.
 * onCreate builds the adapter with an empty list before any view exists. onViewCreated wires the
 * list and the sync-all and delete-synced buttons, then registers the fragment with ListPresenter.
 * Each emitted list replaces the adapter's contents and switches between the buttons and the
 * empty-records label. onDestroy unregisters the presenter first and then the adapter.
 */
package com.valmerio.wear_audio_recorder.view.list

import android.app.Fragment
import android.os.Bundle
import android.support.wearable.view.WearableListView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.presenter.ListPresenter
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.presenter.WearApiPresenter
import com.valmerio.wear_audio_recorder.view.BaseActivity
import com.valmerio.wear_audio_recorder.view.ConfirmationHelper

import rx.Observer

class ListRecordsFragment : Fragment(), Observer<List<Record>> {
    lateinit var listAdapterRecords: ListAdapterRecords

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if the host activity is not a BaseActivity, and the list shows no rows
        // until the first onNext.
        listAdapterRecords = ListAdapterRecords(activity as BaseActivity, emptyList())
        listAdapterRecords.onCreate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.findViewById<WearableListView>(R.id.wearable_list).setGreedyTouchMode(true)
        this.view.findViewById<WearableListView>(R.id.wearable_list).adapter = listAdapterRecords
        this.view.findViewById<TextView>(R.id.sync_all).setOnClickListener() {
            Analytic.wearListSyncAllClick((activity as BaseActivity).googleApiClient)
            WearApiPresenter.syncAll((activity as BaseActivity).googleApiClient)
        }
        this.view.findViewById<TextView>(R.id.delete_synced).setOnClickListener() {
            Analytic.wearListDelAllListenedClick((activity as BaseActivity).googleApiClient)
            Model.deleteSynchronized(activity)
            ConfirmationHelper.showConfirmation(activity, "Synchronized records deleted")
        }
        // Registration comes last, so the views that redrawButtons looks up already exist when the
        // first list arrives.
        ListPresenter.onCreate(this, (activity as BaseActivity).realm, activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        ListPresenter.onDestroy()
        listAdapterRecords.onDestroy()
    }

    /**
     * Errors are only printed, so the list and buttons keep whatever the last emission set.
     */
    override fun onError(e: Throwable?) {
        e?.printStackTrace()
    }

    override fun onCompleted() {
        Utils.log("ListRecordsFragment onCompleted")
    }

    /**
     * A null or empty list both hide the buttons, but a null list leaves the adapter's previous
     * rows in place.
     */
    override fun onNext(t: List<Record>?) {
        if (t != null){
            listAdapterRecords.setList(t)
            if (t.isEmpty()){
                redrawButtons(false)
            }else {
                redrawButtons(true)
            }
        }else{
            redrawButtons(false)
        }
    }

    /**
     * The sync and delete buttons are shown exactly when the no-records label is hidden, and the
     * reverse.
     */
    fun redrawButtons(haveRecords: Boolean){
        if (haveRecords){
            view.findViewById<TextView>(R.id.sync_all).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.delete_synced).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.no_records_wear).visibility = View.GONE
        }else{
            view.findViewById<TextView>(R.id.sync_all).visibility = View.GONE
            view.findViewById<TextView>(R.id.delete_synced).visibility = View.GONE
            view.findViewById<TextView>(R.id.no_records_wear).visibility = View.VISIBLE
        }
    }
}
