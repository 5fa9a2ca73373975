/*
 * Reads and writes app settings in the default SharedPreferences. Sync, delete-after-sync,
 * notification and migration flags are stored as booleans, while the recording rate and maximum
 * length are stored as strings. The rate and length getters parse those strings and fall back to
 * fixed numbers on unusable input. setNextRate and setNextLength read the current value through
 * those getters and write the next step of a fixed cycle. All writes use apply, which commits to
 * memory at once and to disk asynchronously.
 */
package com.valmerio.audiotodolib.model

import android.content.Context
import android.preference.PreferenceManager

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils

/**
 *  Preference helper
 */
object PrefHelper {
    /**
     * Defaults to true when the key has never been written.
     */
    fun isDelAfterSync(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_DEL_AFTER_SYNC, true)
    }

    fun setDelAfterSync(context: Context, del: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Const.KEY_DEL_AFTER_SYNC, del).apply()
    }

    /**
     * Defaults to false, and setMigrated is the only writer here, always storing true.
     */
    fun isMigrated(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_MIGRATED, false)
    }

    /**
     * The stored default is "16000", but 44100 is returned when the string is empty, non-numeric
     * or "0"; e.g. "abc" gives 44100 and "8000" gives 8000.
     */
    fun getRate(context: Context): Int {
        val res = PreferenceManager.getDefaultSharedPreferences(context).getString("rec_rate", "16000")
        var result = 44100
        if (res != null && res.length > 0) {
            if (res.toIntOrNull() != null && Integer.parseInt(res) != 0) {
                result = Integer.parseInt(res)
            }
        }
        Utils.log("getRate " + result)
        return result
    }

    /**
     * Empty or non-numeric strings fall back to 120, but unlike getRate, zero and negative numbers
     * pass through unchanged.
     */
    fun getMaxLength(context: Context): Int {
        val res = PreferenceManager.getDefaultSharedPreferences(context).getString("max_length", "120")
        var result = 120
        if (res != null && res.length > 0) {
            if (res.toIntOrNull() != null) {
                result = Integer.parseInt(res)
            }
        }
        return result
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isSyncFiles(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_SYNC, true)

    }

    fun setMigrated(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Const.KEY_MIGRATED, true).apply()
    }

    /**
     * Cycles 8000 to 16000 to 44000 and back to 8000; any other value, including the 44100
     * fallback from getRate, moves to 44000.
     */
    fun setNextRate(context: Context) {
        val rate = PrefHelper.getRate(context)
        when (rate) {
            8000 -> setRate(context, 16000)
            16000 -> setRate(context, 44000)
            44000 -> setRate(context, 8000)
            else -> setRate(context, 44000)
        }
    }

    /**
     * Stored as a string so that getRate's string parsing reads it back.
     */
    private fun setRate(context: Context, rate: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("rec_rate", rate.toString()).apply()
    }

    private fun setLength(context: Context, length: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("max_length", length.toString()).apply()
    }

    /**
     * Cycles 60 to 120 to 300 to 1200 to 9000 and back to 60; any other value resets to 120.
     */
    fun setNextLength(context: Context) {
        val length = PrefHelper.getMaxLength(context)
        when (length) {
            60 -> setLength(context, 120)
            120 -> setLength(context, 300)
            300 -> setLength(context, 1200)
            1200 -> setLength(context, 9000)
            9000 -> setLength(context, 60)
            else -> setLength(context, 120)
        }
    }

    /**
     * Defaults to false when the key has never been written.
     */
    fun isEnableNotif(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.KEY_NOTIF, false)
    }

}
