/*
 * Every event method goes down one of two paths. Phone events are written to the local log and
 * then sent to Answers. Watch events need a GoogleApiClient and are written as a data item at the
 * fixed EVENT_MSG path, with the event name under EVENT_MSG_KEY. Before the put,
 * Model.updateDataMap gets the request, and setUrgent asks the wearable layer to send it without
 * waiting to batch. The object keeps no state, so these calls can come in any order.
 */
package com.valmerio.wear_audio_recorder.analytics

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.model.Model
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.github.stkent.amplify.tracking.interfaces.IEvent
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Phone events are logged to Answers as custom events named after them. Watch events are sent to
 * the phone as EVENT_MSG data items, which MobileApiPresenter logs there.
 */
object Analytic {

    /**
     * The Answers event name is exactly the string passed in. Renaming a literal in a wrapper
     * below therefore starts a new event series rather than continuing the old one.
     */
    fun sendCustomEvent(name: String) {
        Utils.log("Analytic $name")
        Answers.getInstance().logCustom(CustomEvent(name))
    }

    /**
     * Every watch event uses the same fixed path, so each put replaces the item left by the one
     * before. The PendingResult from putDataItem is not checked here.
     */
    private fun sendWearEvent(googleApiClient: GoogleApiClient, name: String) {
        val dataMap = PutDataMapRequest.create(Const.EVENT_MSG)
        dataMap.dataMap.putString(Const.EVENT_MSG_KEY, name)
        Model.updateDataMap(dataMap)
        Wearable.DataApi.putDataItem(googleApiClient, dataMap.asPutDataRequest().setUrgent())
    }

    /**
     * sendEventFromWear always logs the same fixed name. sendEventFromWearToAnalytic logs under
     * whatever string it gets, so a name received from the watch keeps its own identity in
     * Answers.
     */
    fun sendEventFromWear() = sendCustomEvent("sendEventFromWear")
    fun sendEventFromWearToAnalytic(msg: String) = sendCustomEvent(msg)
    /**
     * The event name includes the IEvent's toString output, so its text depends on how that type
     * prints itself.
     */
    fun promtEvent(event: IEvent) = sendCustomEvent("promtEvent $event")

    /**
     * Answers sends its events by itself, so there is nothing to flush.
     */
    fun flush() = Utils.log("Analytic flush")

    /**
     * Each phone wrapper from here on passes its own method name as the event name. Keeping the
     * two the same lets an event seen in Answers be traced back to its caller.
     */
    fun fabClick() = sendCustomEvent("fabClick")
    fun loadFile() = sendCustomEvent("loadFile")
    fun mainActivityDeleteListened() = sendCustomEvent("mainActivityDeleteListened")
    fun mainActivityPref() = sendCustomEvent("mainActivityPref")
    fun mainActivityStartService() = sendCustomEvent("mainActivityStartService")
    fun markMainActivityMobileClicked() = sendCustomEvent("markMainActivityMobileClicked")
    fun markQuickMobileClicked() = sendCustomEvent("markQuickMobileClicked")
    fun mobileConvertRec() = sendCustomEvent("mobileConvertRec")
    fun mobileDeleteRec() = sendCustomEvent("mobileDeleteRec")
    fun mobilePlayRec() = sendCustomEvent("mobilePlayRec")
    fun onCreateMobileService() = sendCustomEvent("onCreateMobileService")
    fun prefDeleteAll() = sendCustomEvent("prefDeleteAll")
    fun prefDeleteAllCanceled() = sendCustomEvent("prefDeleteAllCanceled")
    fun prefDeleteListened() = sendCustomEvent("prefDeleteListened")
    fun requestPermissions() = sendCustomEvent("requestPermissions")
    fun requestPermissionsFailed() = sendCustomEvent("requestPermissionsFailed")
    fun restartService() = sendCustomEvent("restartService")
    fun resyncDb() = sendCustomEvent("resyncDb")
    fun sendCrashlyticsReport() = sendCustomEvent("sendCrashlyticsReport")
    fun showContact() = sendCustomEvent("showContact")
    fun showHelp() = sendCustomEvent("showHelp")
    fun showHelpTickets() = sendCustomEvent("showHelpTickets")
    fun showRecords() = sendCustomEvent("showRecords")
    fun showSettings() = sendCustomEvent("showSettings")
    fun sortRecordChanged() = sendCustomEvent("sortRecordChanged")
    fun startActivityQuickRecord() = sendCustomEvent("startActivityQuickRecord")
    fun startMainActivityMobile() = sendCustomEvent("startMainActivityMobile")
    fun startRecordingAndSync() = sendCustomEvent("startRecordingAndSync")
    fun stopRecording() = sendCustomEvent("stopRecording")
    fun updateFromWear() = sendCustomEvent("updateFromWear")
    fun widgetCountOnDisable() = sendCustomEvent("widgetCountOnDisable")
    fun widgetCountOnEnable() = sendCustomEvent("widgetCountOnEnable")
    fun widgetOnDisable() = sendCustomEvent("widgetOnDisable")
    fun widgetOnEnable() = sendCustomEvent("widgetOnEnable")

    /**
     * The watch wrappers follow the same naming rule. They differ in needing a GoogleApiClient and
     * in going through the data layer rather than straight to Answers.
     */
    fun wearListDelAllListenedClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearListDelAllListenedClick")
    fun wearListDelRecClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearListDelRecClick")
    fun wearListPlayClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearListPlayClick")
    fun wearListSyncAllClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearListSyncAllClick")
    fun wearListSyncClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearListSyncClick")
    fun wearMainActivityOpen(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearMainActivityOpen")
    fun wearQuickRecordActivityOpen(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearQuickRecordActivityOpen")
    fun wearQuickRecordMarkClicked(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearQuickRecordMarkClicked")
    fun wearRecordClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearRecordClick")
    fun wearRecordMarkClick(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearRecordMarkClick")
    /**
     * These names keep the upper-case settings suffixes exactly as written, so each event string
     * still matches its method name.
     */
    fun wearSettingsCONFIRMATION_ANIMATIONS(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsCONFIRMATION_ANIMATIONS")
    fun wearSettingsDEL_ALL(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsDEL_ALL")
    fun wearSettingsDEL_ALL_SYNCED(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsDEL_ALL_SYNCED")
    fun wearSettingsRESET_DB(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsRESET_DB")
    fun wearSettingsSHOW_TOAST(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsSHOW_TOAST")
    fun wearSettingsSHOW_TOAST_DEBUG(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsSHOW_TOAST_DEBUG")
    fun wearSettingsSYNC_ALL_FORCED(googleApiClient: GoogleApiClient) = sendWearEvent(googleApiClient, "wearSettingsSYNC_ALL_FORCED")
}
