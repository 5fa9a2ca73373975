/*
 * Starts a Branch session each time the activity starts, using the data URI of the current intent,
 * and logs any error.
 */
package com.valmerio.wear_audio_recorder.view.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import io.branch.referral.Branch

class BranchLinkActivity : Activity() {
    override fun onStart() {
        super.onStart()
        val branch = Branch.getInstance()
        branch.initSession(Branch.BranchReferralInitListener { referringParams, error ->
            if (error != null) {
                Log.i("MyApp", error!!.message)
            }
        }, this.getIntent().getData(), this)
    }

    /**
     * Stores the new intent so that the next onStart passes the new link's data to Branch.
     */
    override fun onNewIntent(intent: Intent) {
        this.setIntent(intent)
    }
}
