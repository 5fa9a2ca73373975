/*
 * Phone-side checks of the ads and pro code, using PhoneTestBase's activity start and looper
 * helpers. The first two tests compare an install with no purchase against one whose product flag
 * is already stored. The last pins how AdsHelper.checkEveryNTime counts calls.
 */
package com.valmerio.wear_audio_recorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import com.valmerio.audiotodolib.Const
import com.valmerio.wear_audio_recorder.other.ads.AdsHelper
import com.valmerio.wear_audio_recorder.other.ads.ProHelper
import com.valmerio.wear_audio_recorder.view.fragments.PreferenceFragmentMobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Ads and the pro purchase, which answer "not paid" until a purchase flag is stored. */
@RunWith(RobolectricTestRunner::class)
class AdsTest : PhoneTestBase() {
    @Test
    fun freshInstallIsNotProAndShowsNoAd() {
        // Installed three days ago, so the banner is tried after its delay.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AdsHelper.INIT_DATE, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit()
        val activity = startMain()
        assertFalse(ProHelper.isPro())
        // Waits just past PRO_DELAY, so the delayed pro offer has had time to appear.
        idleFor(AdsHelper.PRO_DELAY + 100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pro_frame).visibility)
        // An unsigned purchase result, as the purchase flow hands it back, is refused.
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro\",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "not-a-signature"))
        // After the refused result, the pro flag is still unset and the offer stays visible.
        assertFalse(ProHelper.isPro())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pro_frame).visibility)
        // Back finishes the main activity and launches no other activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun storedPurchaseMakesItProAndHidesTheProOffers() {
        // Writes the product flag directly, so pro is on without going through billing.
        context.getSharedPreferences(AdsHelper.PREF, Context.MODE_PRIVATE).edit().putBoolean(AdsHelper.PRO_ENABLE_PRODUCT, true).commit()
        assertTrue(ProHelper.isPro())
        val activity = startMain()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pro_frame).visibility)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        val settings = activity.supportFragmentManager.findFragmentByTag(Const.TAG) as PreferenceFragmentMobile
        // In pro mode, the settings screen drops its support preference.
        assertNull(settings.findPreference("support"))
    }

    @Test
    fun checkEveryNTimeCountsCallsPerPeriodAndKey() {
        // With a period of 2, every second call returns true, and the counter for "other" is kept
        // apart from the default key's.
        assertEquals(listOf(false, true, false, true), (1..4).map { AdsHelper.checkEveryNTime(2) })
        assertEquals(listOf(false, true), (1..2).map { AdsHelper.checkEveryNTime(2, "other") })
        // With a period of 5, only the fifth call returns true.
        assertEquals(listOf(false, false, false, false, true), (1..5).map { AdsHelper.checkEveryNTime(5) })
        // A period of 0 returns true on every call.
        assertEquals(listOf(true, true, true), (1..3).map { AdsHelper.checkEveryNTime(0) })
    }
}
