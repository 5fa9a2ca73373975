/*
 * Shows a short confirmation message, either as the wearable success animation carrying the text
 * or as a toast through Utils.toastRelease.
 */
package com.valmerio.wear_audio_recorder.view

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.wearable.activity.ConfirmationActivity

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils

object ConfirmationHelper {

    fun showConfirmation(context: Context, text: String, forceShowToast: Boolean = false) {
        Utils.log("showConfirmation: " + text)

        // forceShowToast skips the preference check, so the toast is used whatever the animation
        // setting is.
        if (forceShowToast) {
            Utils.toastRelease(context, text)
        } else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing preference defaults to true, so the animation shows unless the setting was
            // turned off.
            val animation = prefs.getBoolean(Const.CONFIRMATION_ANIMATION, true)
            if (animation) {
                val intent = Intent(context, ConfirmationActivity::class.java)
                // NEW_TASK lets this start an activity from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION)
                intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, text)
                context.startActivity(intent)
            } else {
                Utils.toastRelease(context, text)
            }
        }

    }
}
