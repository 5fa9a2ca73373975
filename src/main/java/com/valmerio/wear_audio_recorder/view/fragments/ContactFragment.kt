/*
 * Shows a contact screen whose email line, styled as a blue underlined link, opens an email
 * composer when tapped. The tap builds a mailto send intent and passes it to a system chooser so
 * the user picks the mail app.
 */
package com.valmerio.wear_audio_recorder.view.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmerio.wear_audio_recorder.R
import org.jetbrains.anko.onClick

class ContactFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)
        view.findViewById<TextView>(R.id.contact_email).apply {
            text = Html.fromHtml("\n" + "<span style=\"text-decoration: underline;\"><span style=\"color: #0000ff;\"><a style=\"color: #0000ff; text-decoration: underline;\" href=\"\\&quot;mailto:feedback@recorder.example\\&quot;\">feedback@recorder.example</a></span></span>")
            onClick {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // addresses.
                val email = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@recorder.example", null))
                // The subject is the app name followed by " Feedback", so an app name of Recorder
                // gives "Recorder Feedback".
                email.putExtra(Intent.EXTRA_SUBJECT, this@ContactFragment.resources.getString(R.string.app_name) + " Feedback")
                email.putExtra(Intent.EXTRA_TEXT, "")

                startActivity(Intent.createChooser(email, "Choose an Email client :"))
            }
        }

        return view
    }

}
