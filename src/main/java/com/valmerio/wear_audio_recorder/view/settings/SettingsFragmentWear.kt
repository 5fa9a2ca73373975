package com.valmerio.wear_audio_recorder.view.settings

import android.app.Fragment
import android.os.Bundle
import android.support.wearable.view.WearableListView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.view.main.MainActivityWear

/**
 * Third page of the watch pager: the settings rows of ListAdapterSettingsWear. The adapter lives
 * as long as the fragment's view, and is registered on EventBus for that time.
 */
class SettingsFragmentWear : Fragment() {
    private var listAdapterSettings: ListAdapterSettingsWear? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val adapter = ListAdapterSettingsWear(activity as MainActivityWear)
        adapter.onCreate()
        listAdapterSettings = adapter
        view.findViewById<WearableListView>(R.id.settings_list)!!.adapter = adapter
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the adapter from EventBus, so the bus no longer holds it and the activity.
        listAdapterSettings?.onDestroy()
        listAdapterSettings = null
    }
}
