/*
 * Lays out a single row of three pages: column 0 is the record list, column 1 the recorder and
 * column 2 the settings. A new fragment is created on each getFragment call.
 */
package com.valmerio.wear_audio_recorder.view.main

import android.app.Fragment
import android.app.FragmentManager
import android.support.wearable.view.FragmentGridPagerAdapter

import com.valmerio.wear_audio_recorder.view.list.ListRecordsFragment
import com.valmerio.wear_audio_recorder.view.record.RecordFragmentWear
import com.valmerio.wear_audio_recorder.view.settings.SettingsFragmentWear

class SampleGridPagerAdapter(fm: FragmentManager) : FragmentGridPagerAdapter(fm){
    override fun getFragment(row: Int, col: Int): Fragment {
        return when(col){
            0 -> ListRecordsFragment()
            1 -> RecordFragmentWear()
            2 -> SettingsFragmentWear()
            else -> throw RuntimeException("Incorrect count $col")
        }
    }

    override fun getRowCount(): Int {
        return 1
    }

    override fun getColumnCount(row: Int): Int {
        return 3
    }
}
