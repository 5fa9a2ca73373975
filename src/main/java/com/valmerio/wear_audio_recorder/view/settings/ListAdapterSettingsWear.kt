/*
 * Shows the watch's settings and maintenance actions as a list, with one row for each entry of
 * ACTIONS_WEAR, in that order. onBindViewHolder matches the row's action string and sets both the
 * label and the click handler. Toggle rows flip booleans in the default SharedPreferences, cycling
 * rows go through PrefHelper, and delete and reset rows show a confirmation before calling Model.
 * The host must call onCreate and onDestroy so that LowRateChangedEvent, which arrives through
 * EventBus, rebinds every row.
 */
package com.valmerio.wear_audio_recorder.view.settings

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.support.wearable.view.WearableListView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.LowRateChangedEvent
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.PrefHelper
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.presenter.WearApiPresenter
import com.valmerio.wear_audio_recorder.view.ConfirmationHelper
import com.valmerio.wear_audio_recorder.view.main.MainActivityWear

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ListAdapterSettingsWear(private val activity: MainActivityWear) : RecyclerView.Adapter<ListAdapterSettingsWear.ItemViewHolder>() {
    private val mInflater = LayoutInflater.from(activity)
    //actions
    val TEST = "TEST"
    val TEST_MSG = "Test Msg to Phone"
    val REC_RATE = "Record rate: "
    val MAX_LENGTH = "Max rec lenght: "
    val DEL_AFTER_SYNC = "Del after sync: "
    /**
     * Row position indexes this list, so position 0 is REC_RATE and position 10 is TEST_MSG. Rows
     * are matched by string equality, so an entry that matches no branch falls through to the
     * "Ups, no action" row. TEST is not in the list, so it never shows.
     */
    val ACTIONS_WEAR = arrayListOf(REC_RATE, MAX_LENGTH, DEL_AFTER_SYNC, Const.SYNC_ALL_FORCED, Const.DEL_ALL_SYNCED, Const.DEL_ALL, Const.RESET_DB, Const.CONFIRMATION_ANIMATION, Const.SHOW_TOAST, Const.SHOW_TOAST_DEBUG, TEST_MSG)

    /**
     * Holds the label view with id record_name, found once when the holder is created so binding
     * does not search for it again.
     */
    class ItemViewHolder(itemView: View) : WearableListView.ViewHolder(itemView) {
        val textView: TextView

        init {
            textView = itemView.findViewById(R.id.record_name) as TextView
        }
    }

    /**
     * The isRegistered guard makes repeated calls harmless. Until this runs, LowRateChangedEvent
     * does not refresh the list.
     */
    fun onCreate() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Skipping this leaves the adapter registered with EventBus after its activity is gone.
     */
    fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The MAIN thread mode is needed because notifyDataSetChanged touches views. Every row is
     * rebound, so labels such as the record rate show current values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LowRateChangedEvent) {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = mInflater.inflate(R.layout.list_item_config, null)
        return ItemViewHolder(v)
    }

    /**
     * Each bind sets a new click listener, replacing the one left by the holder's previous row.
     * This keeps a recycled holder from running another row's action.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val action = ACTIONS_WEAR[position]
        if (action == Const.CONFIRMATION_ANIMATION) {
            // The default is true, so ON shows while the key has never been written. Here the
            // label constant also serves as the preference key.
            val on_off = if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.CONFIRMATION_ANIMATION, true)) "ON" else "OFF"
            holder.textView.text = Const.CONFIRMATION_ANIMATION + ": " + on_off
            holder.textView.setOnClickListener {
                Analytic.wearSettingsCONFIRMATION_ANIMATIONS(activity.googleApiClient)
                // Reads the stored value again and writes its negation. apply updates the
                // in-memory preferences at once, so the notifyDataSetChanged rebind that follows
                // already shows the new state.
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean(Const.CONFIRMATION_ANIMATION, !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.CONFIRMATION_ANIMATION, true))
                        .apply();
                notifyDataSetChanged()
            }
        } else if (action == Const.SYNC_ALL_FORCED) {
            holder.textView.text = Const.SYNC_ALL_FORCED
            holder.textView.setOnClickListener {
                Analytic.wearSettingsSYNC_ALL_FORCED(activity.googleApiClient)
                WearApiPresenter.syncAll(activity.googleApiClient, true)
            }
        } else if (action == REC_RATE) {
            holder.textView.text = REC_RATE + PrefHelper.getRate(activity)
            // Cycling rows refresh only this holder's text rather than notifying the whole list.
            holder.textView.setOnClickListener {
                PrefHelper.setNextRate(activity)
                holder.textView.text = REC_RATE + PrefHelper.getRate(activity)
            }
        } else if (action == DEL_AFTER_SYNC) {
            holder.textView.text = DEL_AFTER_SYNC + PrefHelper.isDelAfterSync(activity)
            holder.textView.setOnClickListener {
                // Negates the value stored at click time, so each tap alternates true and false.
                PrefHelper.setDelAfterSync(activity, !PrefHelper.isDelAfterSync(activity))
                holder.textView.text = DEL_AFTER_SYNC + PrefHelper.isDelAfterSync(activity)
            }
        } else if (action == MAX_LENGTH) {
            holder.textView.text = MAX_LENGTH + PrefHelper.getMaxLength(activity)
            holder.textView.setOnClickListener {
                PrefHelper.setNextLength(activity)
                holder.textView.text = MAX_LENGTH + PrefHelper.getMaxLength(activity)
            }
        } else if (action == TEST_MSG) {
            holder.textView.text = TEST_MSG
            holder.textView.setOnClickListener {
                WearApiPresenter.testMsg(activity.googleApiClient)
            }
        } else if (action == Const.RESET_DB) {
            holder.textView.text = Const.RESET_DB
            holder.textView.setOnClickListener {
                Analytic.wearSettingsRESET_DB(activity.googleApiClient)
                // The confirmation is shown before the reset call and regardless of its outcome.
                // The delete rows below follow the same order.
                ConfirmationHelper.showConfirmation(activity, Const.RESET_DB)
                Model.reSyncDb(activity)
            }
        } else if (action == Const.DEL_ALL) {
            holder.textView.text = Const.DEL_ALL
            holder.textView.setOnClickListener {
                Analytic.wearSettingsDEL_ALL(activity.googleApiClient)
                ConfirmationHelper.showConfirmation(activity, Const.DEL_ALL)
                Model.deleteAll(activity)
            }
        } else if (action == Const.DEL_ALL_SYNCED) {
            holder.textView.text = Const.DEL_ALL_SYNCED
            holder.textView.setOnClickListener {
                Analytic.wearSettingsDEL_ALL_SYNCED(activity.googleApiClient)
                ConfirmationHelper.showConfirmation(activity, "Synchronized records deleted")
                Model.deleteSynchronized(activity)
            }
        } else if (action == Const.SHOW_TOAST) {
            // Unlike the confirmation-animation row, the toast rows use separate KEY_ constants as
            // preference keys rather than their labels.
            val on_off = if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.KEY_SHOW_TOAST, true)) "ON" else "OFF"
            holder.textView.text = Const.SHOW_TOAST + ": " + on_off
            holder.textView.setOnClickListener {
                Analytic.wearSettingsSHOW_TOAST(activity.googleApiClient)
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean(Const.KEY_SHOW_TOAST, !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.KEY_SHOW_TOAST, true))
                        .apply();
                notifyDataSetChanged()
            }
        } else if (action == Const.SHOW_TOAST_DEBUG) {
            // The default is false, so this row reads OFF until it is first toggled.
            val on_off = if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.KEY_SHOW_TOAST_DEBUG, false)) "ON" else "OFF"
            holder.textView.text = Const.SHOW_TOAST_DEBUG + ": " + on_off
            holder.textView.setOnClickListener {
                Analytic.wearSettingsSHOW_TOAST_DEBUG(activity.googleApiClient)
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean(Const.KEY_SHOW_TOAST_DEBUG, !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Const.KEY_SHOW_TOAST_DEBUG, false))
                        .apply();
                notifyDataSetChanged()
            }
        } else {
            // Fallback for any action with no branch above; tapping it only shows a toast.
            holder.textView.text = "Ups, no action"
            holder.textView.setOnClickListener {
                Utils.toast(activity, "No action")
            }
        }
    }

    /**
     * Equals the ACTIONS_WEAR size, which is 11 entries.
     */
    override fun getItemCount(): Int {
        return ACTIONS_WEAR.size
    }
}
