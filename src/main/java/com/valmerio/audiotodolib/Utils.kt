/*
 * Provides logging, toasts gated by preferences, posting work to the main thread, a check for
 * whether a service is running, and key-set filtering. Each toast helper first logs its text
 * through log. Then it reads the default shared preferences to decide whether the toast shows,
 * except toastForce, which skips that check.
 */
package com.valmerio.audiotodolib

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

object Utils {
    /**
     * Created once with the main looper, so runnables posted from any thread run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun toast(context: Context, text: String?) {
        Utils.log("Toast: $text")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val showToast = sp.getBoolean(Const.KEY_SHOW_TOAST_DEBUG, false)
        if (showToast) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun runOnUiThread(runnableUI: Runnable) {
        handler.post(runnableUI)
    }

    /**
     * Does nothing on an empty builder; for example "a,b," becomes "a,b".
     */
    fun deleteLastSymbol(builder: StringBuilder) {
        if (builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
    }


    fun toastRelease(context: Context, text: String?) {
        Utils.log("Toast: $text")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to true, so release toasts show unless the user turned them off. Any exception
        // from showing the toast is caught and printed here, unlike in toastReleaseLong.
        val showToast = sp.getBoolean(Const.KEY_SHOW_TOAST, true)
        if (showToast) {
            try {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun toastReleaseLong(context: Context, text: String?) {
        Utils.log("Toast: $text")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val showToast = sp.getBoolean(Const.KEY_SHOW_TOAST, true)
        if (showToast) Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }



    /**
     * Ignores both toast preferences and always shows the toast.
     */
    fun toastForce(context: Context, text: String?) {
        Utils.log("toastForce: $text")
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun log(msg: Any?) {
        Log.d(Const.TAG, msg?.toString())
    }

    fun loge(context: Context, msg: Any?) {
        Log.e(Const.TAG, msg?.toString())
        // The error toast goes through toast, so it is visible only when the debug preference is
        // on.
        toast(context, msg?.toString())
    }

    fun loge(msg: Any?) {
        Log.e(Const.TAG, msg?.toString())
    }

    /**
     * Check if service is running
     */
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing Int.MAX_VALUE lets the list hold as many running services as the system returns.
        // Matching uses the fully qualified class name.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun filterKeySet(keySet: Set<String>): Set<String> {
        // Drops null or empty keys and the TIME key; for example {"TIME", "a", ""} gives {"a"}.
        return keySet.filter { !it.isNullOrEmpty() && it != Const.TIME }.toSet()
    }
}
