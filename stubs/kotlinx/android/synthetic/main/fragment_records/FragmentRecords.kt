// Stand-in for the removed kotlinx.android.synthetic compiler plugin: the views of fragment_records.
package kotlinx.android.synthetic.main.fragment_records

import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valmerio.wear_audio_recorder.R

/**
 * Finds the view on every read, unlike the plugin, which caches it.
 */
val Fragment.fab_button: FloatingActionButton get() = view!!.findViewById(R.id.fab_button)
val Fragment.mark_fab: FloatingActionButton get() = view!!.findViewById(R.id.mark_fab)
val Fragment.recycler_view_records: RecyclerView get() = view!!.findViewById(R.id.recycler_view_records)
val Fragment.no_records: View get() = view!!.findViewById(R.id.no_records)
