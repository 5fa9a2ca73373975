/*
 * Decides when to show ads and logs ad activity. It keeps per-period call counters in a private
 * preferences file and stores the first-run time in the default preferences. initAds must run
 * first: it records that time and registers callbacks that send shown and click events to
 * analytics. The show methods skip pro users through ProHelper.isPro, then ask checkEveryNTime
 * whether this call falls on its period. showBannerHideProView waits until the app is old enough,
 * tries a banner after a delay, and hides the given pro view once a banner is visible.
 */
package com.valmerio.wear_audio_recorder.other.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import com.valmerio.audiotodolib.Utils
import com.valmerio.wear_audio_recorder.AppMobile
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks
import com.appodeal.ads.InterstitialCallbacks
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.PurchaseEvent
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.TimeUnit

object AdsHelper {

    val FORCED_SHOW_BANNER = false

    /**
     * Delay in milliseconds that showBannerHideProView waits before checking whether a banner is
     * loaded.
     */
    val PRO_DELAY: Long = 3000

    /**
     * Call periods for checkEveryNTime: a banner is allowed on every 2nd banner check and an
     * interstitial on every 5th interstitial check.
     */
    val BANNER_PERIOD = 2
    val INTERSTITIAL_PERIOD = 5
    /**
     * Key in the default preferences that holds the time in milliseconds of the first initAds
     * call; later calls never overwrite it.
     */
    val INIT_DATE = "INIT_DATE"

    /**
     * Name of the private preferences file holding the counters. Each counter key is COUNT
     * followed by the period and the key suffix, for example COUNT5int.
     */
    internal var PREF = "PREF"
    /**
     * Value a counter starts from. For any nonzero period, a call that reads this value returns
     * false, so the first call is always ad-free.
     */
    internal var FIRST_COUNT = 1
    internal var COUNT = "COUNT"

    // Google fields
    internal var PRO_ENABLE_PRODUCT = "PRO_ENABLE_PRODUCT"
    internal var PRO_ENABLE_SUB = "PRO_ENABLE_SUB"
    internal var PRO_ENABLE_DEBUG = "PRO_ENABLE_DEBUG"

    internal var SMALL_PRODUCT_KEY = "pro"
    internal var PRODUCT_KEY = "pro2"
    internal var SUB_KEY = "pro_sub"
    internal var DEBUG_KEY = "android.test.purchased"
    // No licence key ships: BillingProcessor checks every purchase signature against this and refuses it.
    internal var NO_LICENSE_KEY = "no-license-key"


    fun checkEveryNTime(n: Int): Boolean {
        return checkEveryNTime(n, "")
    }

    /**
     * Reads the counter, stores it plus one, and returns true when the value read is a multiple of
     * n other than the first. With n = 5 the reads go 1, 2, 3, 4, 5, so the fifth call returns
     * true, then the tenth. With n = 1, every call but the first returns true. The counter grows
     * on every call, whether or not it returns true.
     */
    fun checkEveryNTime(n: Int, key: String): Boolean {
        Utils.log("Ads checkEveryNTime n =  " + n + ", key - " + key + " ")
        // A zero period means the call always returns true. Returning here also avoids taking a
        // remainder by zero below, and the counter is not touched.
        if (n == 0) {
            Utils.log("Ads checkEveryNTime n =  " + n + ", key - " + key + "  => return true")
            return true
        }

        val currentCount = AppMobile.context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(COUNT + n + key, FIRST_COUNT)
        val mod = currentCount % n
        // The increment is saved with apply, which writes asynchronously; the result uses the
        // value read before the increment.
        AppMobile.context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(COUNT + n + key, currentCount + 1).apply()
        val result = currentCount != FIRST_COUNT && mod == 0
        Utils.log("Ads checkEveryNTime n =  " + n + ", key - " + key + " , result = " + result + " , currentCount - " + currentCount + ", mod - " + mod)
        return result
    }

    fun initAds(key: String, activity: Activity) {
        // Saves the first-run time only when none is stored, so isInitMoreTwoDays measures from
        // the first initialization, not the latest.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getLong(INIT_DATE, -1) == -1L) {
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putLong(INIT_DATE, System.currentTimeMillis())
                    .apply()
        }

        // Appodeal ad type flags
        Appodeal.confirm(2)
        Appodeal.initialize(activity, key, 7)

        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
            }

            override fun onInterstitialFailedToLoad() {
            }

            override fun onInterstitialShown() {
                logCallback("onInterstitialShown")
            }

            // A click is recorded twice: once as an analytics event through logCallback and once
            // as a purchase through logAdsClick.
            override fun onInterstitialClicked() {
                logCallback("onInterstitialClicked")
                AdsHelper.logAdsClick("Interstitial")
            }

            override fun onInterstitialClosed() {
            }

            internal fun logCallback(text: String) {
                logEvent("Interstitial, $text")
            }
        })

        Appodeal.setBannerCallbacks(object : BannerCallbacks {
            override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
            }

            override fun onBannerFailedToLoad() {
            }

            override fun onBannerShown() {
                logCallback("onBannerShown")
            }

            override fun onBannerClicked() {
                logCallback("onBannerClicked")
                AdsHelper.logAdsClick("Banner")
            }

            internal fun logCallback(text: String) {
                logEvent("Banner, $text")
            }
        })
    }

    // LOG

    fun logEvent(event: String) {
        Utils.log("Ads logEvent $event")
        Analytic.sendCustomEvent("Ads $event")
    }

    /**
     * Records each ad click in Answers as a successful purchase of 0.01 USD, named after the kind
     * of ad.
     */
    fun logAdsClick(text: String) {
        Utils.log("Ads logAdsClick $text")
        Answers.getInstance().logPurchase(PurchaseEvent()
                .putItemPrice(BigDecimal.valueOf(0.01))
                .putCurrency(Currency.getInstance("USD"))
                .putItemName(text)
                .putItemType("Ads")
                .putSuccess(true))
    }


    fun showAdsInterstitial(activity: Activity) {
        Utils.log("Ads showAdsInterstitial")
        // Because && short-circuits, pro users never advance the interstitial counter.
        if (!ProHelper.isPro() && checkEveryNTime(INTERSTITIAL_PERIOD, "int")) {
            Utils.log("Ads showAdsInterstitial true")
            Appodeal.show(activity, 1)
        }
    }

    fun showAdsBanner(activity: Activity) {
        Utils.log("Ads showAdsInterstitial")
        if (checkShowAdsBanner()) {
            Utils.log("Ads showAdsBanner true")
            Appodeal.show(activity, 8)
        }
    }

    /**
     * Advances the banner counter on each call from a non-pro user, so calling it only to check
     * still uses up a turn.
     */
    fun checkShowAdsBanner(): Boolean {
        return !ProHelper.isPro() && checkEveryNTime(BANNER_PERIOD, "banner")
    }

    fun showBannerHideProView(activity: Activity, proView: View?) {
        Utils.log("showBannerHideProView")
        // When this constant flag is set, the banner is shown at once, with no pro, age or load
        // checks.
        if (FORCED_SHOW_BANNER) {
            Utils.log("Ads FORCED_SHOW_BANNER")
            Appodeal.show(activity, 8)
            proView?.visibility = View.INVISIBLE
        } else {
            if (ProHelper.isPro()) {
                Utils.log("Ads showBannerHideProView isPro")
                // GONE removes the pro view from the layout. The branches below use INVISIBLE
                // instead, which keeps the view's space in the layout.
                proView?.visibility = View.GONE
            } else {
                Utils.log("Ads showBannerHideProView start handler")
                if (isInitMoreTwoDays(activity)) {
                    // Handler() binds to the calling thread's looper, so this method must be
                    // called on a thread that has one. The posted block keeps activity and proView
                    // referenced until it runs.
                    val mHandler = Handler()
                    mHandler.postDelayed({
                        Utils.log("Ads showBannerHideProView in handler")
                        if (Appodeal.isLoaded(8)) {
                            Utils.log("showBannerHideProView isLoaded true")
                            Appodeal.show(activity, 8)
                            proView?.visibility = View.INVISIBLE
                        } else {
                            Utils.log("showBannerHideProView isLoaded false")
                            // This replaces the banner callbacks registered in initAds, so these
                            // log banner shown and click events as well.
                            Appodeal.setBannerCallbacks(object : BannerCallbacks {
                                override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
                                }

                                override fun onBannerFailedToLoad() {
                                }

                                override fun onBannerShown() {
                                    Utils.log("showBannerHideProView onBannerShown")
                                    logEvent("Banner, onBannerShown")
                                    // If no banner was loaded when the timer fired, the pro view
                                    // stays visible until this callback runs. The check skips the
                                    // write when the view is already invisible.
                                    if (proView != null && proView.visibility != View.INVISIBLE) {
                                        Utils.log("showBannerHideProView onBannerShown visibility = View.INVISIBLE")
                                        proView.visibility = View.INVISIBLE
                                    }
                                }

                                override fun onBannerClicked() {
                                    logEvent("Banner, onBannerClicked")
                                    AdsHelper.logAdsClick("Banner")
                                }
                            })
                            Appodeal.show(activity, 8)
                        }
                    }, PRO_DELAY)
                }
            }
        }
    }

    /**
     * Returns false when initAds never stored a start time. toHours truncates, so the elapsed time
     * must reach 51 whole hours: for example, 50 h 59 min gives 50 and returns false.
     */
    private fun isInitMoreTwoDays(activity: Activity): Boolean {
        val start = PreferenceManager.getDefaultSharedPreferences(activity).getLong(INIT_DATE, -1)
        var result = false
        if (start != -1L) {
            val diff = System.currentTimeMillis() - start
            Utils.log("isInitMoreTwoDays diff: " + diff + " minutes: " + TimeUnit.MILLISECONDS.toMinutes(diff) + " hours " + TimeUnit.MILLISECONDS.toHours(diff))
            result = TimeUnit.MILLISECONDS.toHours(diff) > 50
        }

        return result
    }

}
