/*
 * Shows the help screen: static HTML text explaining how record names, bold and underlined entries
 * and synchronization should be read, plus the folder where records are stored. The text is set
 * while inflating, and the folder line is filled in once the view exists.
 */
package com.valmerio.wear_audio_recorder.view.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.wear_audio_recorder.R

class HelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        val view = inflater.inflate(R.layout.fragment_help, container, false)
        (view.findViewById(R.id.help_text) as TextView).text =
                Html.fromHtml("<p>Record format: 01.01 17.01.44 - DD.MM HH.MM.SS</p>\n" +
                "        <p><strong>01.01 17.01.44 - (bold) not listened record, new record</strong></p>\n" +
                "        <p><u>01.01 17.01.44</u> - (underline on wear) record is not synchronized with the phone</p>\n" +
                "        <p>All records are automatically synchronized</p>\n" +
                "        <p>Synchronization occurs automatically when you create a new record&nbsp;or connecting&nbsp;android wear (watch) to phone</p>")
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment's view is only set after onCreateView returns, so the folder lookup happens
        // here, and a trailing slash is appended to the absolute path.
        this.view.findViewById<TextView>(R.id.file_dir).text =
                "Records directory: ${FileUtils.getRecDir(context).absolutePath}/"
    }
}
