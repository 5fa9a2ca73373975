package com.valmerio.wear_audio_recorder.other.ads

import android.content.Context
import com.valmerio.wear_audio_recorder.AppMobile

/**
 * Pro is on when a product, a subscription or the debug flag has been stored by a purchase.
 */
object ProHelper {
    fun isPro(): Boolean {
        val pref = AppMobile.context.getSharedPreferences(AdsHelper.PREF, Context.MODE_PRIVATE)
        return pref.getBoolean(AdsHelper.PRO_ENABLE_PRODUCT, false) ||
                pref.getBoolean(AdsHelper.PRO_ENABLE_SUB, false) ||
                pref.getBoolean(AdsHelper.PRO_ENABLE_DEBUG, false)
    }
}
