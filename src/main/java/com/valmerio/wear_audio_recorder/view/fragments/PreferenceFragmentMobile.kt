/*
 * Builds the phone settings screen from the preferences XML and wires each entry to an action:
 * database resync, deletions, service restart, watch sync and test messages, sort changes and
 * recording options. Most handlers log an analytics event and call into the shared model or
 * presenter. The rate and max length entries show their current value in the title and rewrite it
 * when changed. Listeners are attached in onViewCreated, after onCreatePreferences has loaded the
 * XML that findPreference searches.
 */
package com.valmerio.wear_audio_recorder.view.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.view.View
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.PrefHelper
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.other.SortChangedEvent
import com.valmerio.wear_audio_recorder.other.ads.BillingHelper
import com.valmerio.wear_audio_recorder.other.ads.ProHelper
import com.valmerio.wear_audio_recorder.presenter.MobileApiPresenter
import com.valmerio.wear_audio_recorder.service.LockListener
import com.valmerio.wear_audio_recorder.service.MobileService
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

class PreferenceFragmentMobile : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Pro users never see the support entry, so it is removed from the screen here.
        if (ProHelper.isPro()) preferenceScreen.removePreference(preferenceManager.findPreference("support"))
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each click handler returns false, so the click is not consumed and the preference
        // library's default handling still runs.
        findPreference("ReSync Database").setOnPreferenceClickListener { activity.toast("ReSync Database"); Analytic.resyncDb(); Model.reSyncDb(activity);false }
        findPreference("Delete listened").setOnPreferenceClickListener { activity.toast("Delete listened"); Analytic.prefDeleteListened(); Model.deleteListened(activity);false }
        findPreference("test_msg").setOnPreferenceClickListener { activity.toast("Check wear");MobileApiPresenter.testMsg((activity as MainActivityMobile).googleApiClient);false }
        // Uses the same check as the removal above, because after removal findPreference would
        // find no support entry to attach to.
        if (!ProHelper.isPro()) findPreference("support").setOnPreferenceClickListener { BillingHelper.showDonationDialog(activity);false }
        // Returning true lets the new switch value be saved; the lock notification is shown when
        // the switch is turned on and hidden when it is turned off.
        findPreference("KEY_NOTIF").setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) LockListener.showStartNotif() else LockListener.hideNotif();
            true
        }

        // Deletion happens only from the dialog's Delete button; Cancel just logs the choice and
        // closes the dialog.
        findPreference("Delete all").setOnPreferenceClickListener {
            AlertDialog.Builder(context).apply {
                setTitle("Delete all records")
                setMessage("Do you want delete all records?")
                setCancelable(true)
                setNegativeButton("Cancel") {
                    dialog, id ->
                    Analytic.prefDeleteAllCanceled()
                    dialog.cancel()
                }
                setPositiveButton("Delete") {
                    _, _ ->
                    Analytic.prefDeleteAll()
                    Model.deleteAll(this@PreferenceFragmentMobile.context)
                }
            }.create().show()
            false
        }


        findPreference("Restart service").setOnPreferenceClickListener {
            activity.toast("Restart service")
            Analytic.restartService()
            activity.startService(Intent(context, MobileService::class.java))

            setServiceTitle()
            false
        }

        // Sets the status summary once when the screen is shown, so it reflects the service state
        // before any restart.
        setServiceTitle()


        findPreference("Sync with watch (wear)").setOnPreferenceClickListener {
            MobileApiPresenter.updateRecords((activity as MainActivityMobile).googleApiClient)
            Analytic.updateFromWear()
            false
        }

        // The title shows the stored rate, so a rate of 44100 reads "Record rate: 44100Hz".
        findPreference("rec_rate").apply {
            title = "Record rate: " + PrefHelper.getRate(context) + "Hz"
        }


        // The new list value goes into the title, and returning true accepts it for saving.
        findPreference("rec_rate").setOnPreferenceChangeListener { preference, newValue ->
            preference.title = "Record rate: $newValue" + "Hz"
            true
        }


        // Posts a SortChangedEvent on the default EventBus so any subscriber can react to the sort
        // switch.
        findPreference("use_desc_sort").setOnPreferenceClickListener {
            Analytic.sortRecordChanged()
            EventBus.getDefault().post(SortChangedEvent())
            false
        }

        findPreference("max_length").apply {
            title = "Max record length: ${PrefHelper.getMaxLength(this@PreferenceFragmentMobile.context)} sec"
        }

        findPreference("max_length").setOnPreferenceChangeListener(numberCheckListener)

        findPreference("test_msg").setOnPreferenceClickListener {
            activity.toast("Check wear")
            MobileApiPresenter.testMsg((activity as MainActivityMobile).googleApiClient)
            false
        }
    }

    /**
     * Shared change listener that accepts or rejects a typed max length; when it returns false,
     * the old stored value is kept.
     */
    internal var numberCheckListener = Preference.OnPreferenceChangeListener { _, newValue ->
        return@OnPreferenceChangeListener numberCheck(newValue)
    }

    /**
     * The summary reads "running " or "stopped" depending on whether MobileService is found
     * running.
     */
    fun setServiceTitle() {
        findPreference("Restart service").apply {
            summary = "Service status: ${if (Utils.isMyServiceRunning(this@PreferenceFragmentMobile.context, MobileService::class.java)) "running " else "stopped" }"
        }
    }

    private fun numberCheck(newValue: Any): Boolean {
        // Accepts only non-empty strings of digits. For example, "30" sets the title to "Max
        // record length: 30 sec" and is saved, while "3a" or "" shows "Incorrect number" and is
        // rejected.
        if (newValue.toString() != "" && "\\d*".toRegex().matches(newValue.toString())) {
            findPreference("max_length").title = "Max record length: $newValue sec"
            return true
        } else {
            Utils.toastRelease(context, "Incorrect number")
        }
        return false
    }

    fun setRateTitle() {
        findPreference("rec_rate").apply {
            summary = "Current record rate: " + (findPreference("rec_rate") as ListPreference).entry
        }
    }
}
