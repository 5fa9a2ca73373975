package com.valmerio.wear_audio_recorder.backup

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmerio.wear_audio_recorder.R

class MainActivityBottom : AppCompatActivity() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_with_bottom)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val bottomNavigationView = findViewById(R.id.bottom_navigation) as BottomNavigationView
        bottomNavigationView.setOnNavigationItemSelectedListener{
            // Returning false leaves the tapped item unselected, so no tab ever shows as chosen.
            when (it.itemId) {
                else -> false

            }

        }

        mRecyclerView = findViewById(R.id.rv) as RecyclerView
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView!!.setHasFixedSize(true)

        // use a linear layout manager
        val mLayoutManager = LinearLayoutManager(this)
        mRecyclerView!!.setLayoutManager(mLayoutManager)

        // specify an adapter
        val myDataset = ArrayList<String>()
        var i = 0
        // Adds "Index #0" through "Index #99", 100 rows in all.
        while(true) {
            myDataset.add("Index #" + i);
            if (i == 99) { break;}
            else {i++}
        }
        mAdapter = MyAdapter(myDataset)
        mRecyclerView!!.setAdapter(mAdapter)

    }

    /**
     * The adapter changes the list it is given, so other changes to that list must also notify the
     * adapter.
     */
    inner class MyAdapter(private val mDataset: MutableList<String>) :
        RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Position may range from 0 to the current size inclusive; the notify call keeps the view
         * in step with the list.
         */
        fun add(position: Int, item: String) {
            mDataset.add(position, item)
            notifyItemInserted(position)
        }

        /**
         * The item must be in the list. With duplicate strings, only the first match is removed.
         */
        fun remove(item: String) {
            val position = mDataset.indexOf(item)
            if (position < 0) return
            mDataset.removeAt(position)
            notifyItemRemoved(position)
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            // each data item is just a string in this case
            var txtHeader: TextView = v.findViewById(R.id.firstLine) as TextView
        }

        // create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyAdapter.ViewHolder {
            // create a new view
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item, parent, false)
            return ViewHolder(v)
        }

        // replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            val name = mDataset[position]
            holder.txtHeader.text = mDataset[position]
            holder.txtHeader.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Capturing the string instead of the bound position keeps the click aimed at
                    // the right row after earlier rows shift, since the position is looked up
                    // again when it fires.
                    remove(name)
                }
            })
        }

        // return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return mDataset.size
        }

    }
}
