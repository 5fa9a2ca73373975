/*
 * Wraps one BillingProcessor for the pro purchase. init builds it for an activity and makes a tap
 * on the pro view open the product chooser. handleActivityResult hands purchase results back to
 * the processor, and release frees it. Call init before the other methods: until then bp is null,
 * and they do nothing or return false.
 */
package com.valmerio.wear_audio_recorder.other.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.valmerio.audiotodolib.Utils

/**
 * In-app purchases of the pro version. A reported purchase stores its AdsHelper flag and hides
 * the pro view.
 */
object BillingHelper {

    private var bp: BillingProcessor? = null

    fun init(proView: View, activity: Activity) {
        bp = BillingProcessor(activity, AdsHelper.NO_LICENSE_KEY, object : BillingProcessor.IBillingHandler {
            override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                // Any product other than SUB_KEY, the small product included, counts as a one-time
                // purchase and sets PRO_ENABLE_PRODUCT.
                val flag = if (productId == AdsHelper.SUB_KEY) AdsHelper.PRO_ENABLE_SUB else AdsHelper.PRO_ENABLE_PRODUCT
                activity.getSharedPreferences(AdsHelper.PREF, Context.MODE_PRIVATE).edit().putBoolean(flag, true).apply()
                proView.visibility = View.GONE
            }

            override fun onPurchaseHistoryRestored() {}

            override fun onBillingError(errorCode: Int, error: Throwable?) {
                Utils.log("Billing error $errorCode")
            }

            override fun onBillingInitialized() {}
        })
        proView.setOnClickListener { showDonationDialog(activity) }
    }

    /**
     * Returns true only when the processor took the result. Other request codes, or calls made
     * before init, give false.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            bp?.handleActivityResult(requestCode, resultCode, data) ?: false

    fun release() {
        bp?.release()
    }

    fun showDonationDialog(activity: Activity) {
        // The raw product keys are the dialog labels, and which indexes this array. The
        // subscription key goes through subscribe, and the other two go through purchase.
        val products = arrayOf(AdsHelper.SMALL_PRODUCT_KEY, AdsHelper.PRODUCT_KEY, AdsHelper.SUB_KEY)
        AlertDialog.Builder(activity)
                .setTitle("Support us")
                .setItems(products) { _, which ->
                    if (products[which] == AdsHelper.SUB_KEY) bp?.subscribe(activity, products[which])
                    else bp?.purchase(activity, products[which])
                }
                .show()
    }
}
