/*
 * Runs the watch side of a record sync over the Wearable Data API, exchanging data items whose URI
 * path says what they mean. syncAll sends the names of unsynced (or all) records as a request.
 * onDataChanged reads each incoming item by path: it marks records synced, answers a
 * missed-records reply through sendMissedRecords with file assets, re-runs syncAll, or marks
 * everything synced. Every outgoing map passes through Model.updateDataMap before it is sent as an
 * urgent put. Each method that reads records opens its own Realm instance and closes it before
 * returning.
 */
package com.valmerio.wear_audio_recorder.presenter

import android.content.Context

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.view.ConfirmationHelper
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import io.realm.Realm

import java.io.DataInputStream
import java.io.FileInputStream

object WearApiPresenter {

    /**
     * Each path check below is a separate if, so matching one path does not stop the later checks.
     * Deleted events are only logged.
     */
    fun onDataChanged(dataEvents: DataEventBuffer, context: Context, googleApiClient: GoogleApiClient) {
        Utils.log("WearApiPresenter onDataChanged")
        for (event in dataEvents) {
            if (event.type == DataEvent.TYPE_CHANGED) {
                val item = event.dataItem
                Utils.log("WearApiPresenter item: ${item.uri.path}|")

                // Every key of the map is passed to setRecordSynchronizedWear, not just the
                // filtered set used for the quick-record test. The confirmation is shown only when
                // that filtered set is not a quick record.
                if (item.uri.path.compareTo(Const.UPLOADED_RESPONSE_FROM_MOBILE) == 0) {
                    val dataMap = DataMapItem.fromDataItem(item).dataMap
                    if (Model.isQuickRecord(Utils.filterKeySet(dataMap.keySet()))) {
                        Utils.log("(Model.isQuickRecord + ${Utils.filterKeySet(dataMap.keySet())}")
                    } else {
                        ConfirmationHelper.showConfirmation(context, "Uploaded ${Utils.filterKeySet(dataMap.keySet())}")
                    }

                    for (key in dataMap.keySet()) {
                        Model.setRecordSynchronizedWear(key, context)
                    }
                }

                // sendMissedRecords decodes the same item again. The toast afterwards shows the
                // raw names string.
                if (item.uri.path.compareTo(Const.RESPONSE_MISSED_RECORDS) == 0) {

                    val dataMap = DataMapItem.fromDataItem(item).dataMap
                    sendMissedRecords(item, googleApiClient)

                    Utils.toast(context, dataMap.getString(Const.RECORDS_NAMES_FROM_PHONE))
                }

                if (item.uri.path.compareTo(Const.TEST_MSG_FROM_PHONE) == 0) {
                    Utils.toastRelease(context, "Test Msg")
                }

                // Runs with the defaults: only unsynced records, the "Nothing to sync" toast
                // enabled and the quick record reset.
                if (item.uri.path.compareTo(Const.REQUEST_UPDATE) == 0) {
                    syncAll(googleApiClient)
                }

                if (item.uri.path.compareTo(Const.RESPONSE_NO_MISSED_RECORDS) == 0) {
                    ConfirmationHelper.showConfirmation(googleApiClient.context, "All synced BEFORE")

                    val dataMapItem = DataMapItem.fromDataItem(item)
                    if (dataMapItem != null) {
                        val names : String? = dataMapItem.dataMap.getString(Const.RECORDS_NAMES_IN_REQUEST)
                        // A missing or empty names string leaves the synced state untouched.
                        // Otherwise "a,b" becomes ["a", "b"].
                        if (names != null && names.isNotEmpty()){
                            val names_list = names.split(",")
                            Utils.log("set synced: $names_list")
                            Model.setSyncedWithPhone(names_list)
                        }
                    }
                }

                // Marks every record synced without reading any names from the item.
                if (item.uri.path.compareTo(Const.RESPONSE_NO_MISSED_RECORDS_FORCE) == 0) {
                    ConfirmationHelper.showConfirmation(googleApiClient.context, "All synced BEFORE (forced)")

                    Model.setAllRecordsSynced()
                }
            }else if (event.type == DataEvent.TYPE_DELETED){
                Utils.log("WearApiPresenter event.type == DataEvent.TYPE_DELETED")
            }
        }
    }


    /**
     * Replies with one data map under SEND_NEW_RECORDS. It holds one asset per matching local
     * record, keyed by the record name, plus the new-record and mark flags. Nothing is sent when
     * the item cannot be decoded.
     */
    private fun sendMissedRecords(item: DataItem, googleApiClient: GoogleApiClient) {
        val realm = Realm.getDefaultInstance()

        val responseDataMap = PutDataMapRequest.create(Const.SEND_NEW_RECORDS)
        val dataMapItem = DataMapItem.fromDataItem(item)
        if (dataMapItem != null) {
            val namesFromPhoneAsString = dataMapItem.dataMap.getString(Const.RECORDS_NAMES_FROM_PHONE)

            // The incoming names string is copied back unchanged under another key.
            responseDataMap.dataMap.putString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA, namesFromPhoneAsString)

            // For example, "r1,r2" gives ["r1", "r2"]. A name that Model.getRecordsListIn does not
            // return gets no asset key.
            val namesFromPhoneToSync: List<String> = namesFromPhoneAsString.split(",")

            val records = Model.getRecordsListIn(realm, namesFromPhoneToSync)

            for (rec in records) {
                val file = FileUtils.getFile(googleApiClient.context, rec.name)
                if (file == null) {
                    // Missing file: send an empty asset under the record name
                    responseDataMap.dataMap.putAsset(rec.name, Asset.createFromBytes(ByteArray(0)))
                    continue
                }

                // The buffer is sized to the whole file. If the read throws, the record gets no
                // asset, so the phone does not acknowledge it.
                val bFile = ByteArray(file.length().toInt())
                try {
                    DataInputStream(FileInputStream(file)).use { it.readFully(bFile) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utils.loge(googleApiClient.context, "sendTextFile Error: " + e.toString())
                    continue
                }

                val asset = Asset.createFromBytes(bFile)

                responseDataMap.dataMap.putAsset(rec.name, asset)
                // The flag is set only after at least one record has a real file asset. If every
                // file is missing or unreadable, the map has no flag.
                responseDataMap.dataMap.putBoolean(Const.KEY_NEW_WEAR, true)
                if (rec.isMarked){
                    // The mark key is MARK_MASK joined with the name, so record "r1" gets the key
                    // MARK_MASK + "r1".
                    responseDataMap.dataMap.putBoolean(Const.MARK_MASK + rec.name, true)
                }
            }

            Utils.log("WearApiPresenter sendMissedRecords, records: $namesFromPhoneToSync, final map:   + ${responseDataMap}")
            // This runs before asPutDataRequest, so whatever it adds to the map is part of the
            // request.
            Model.updateDataMap(responseDataMap)
            // setUrgent asks for immediate delivery rather than batched sync. The result callback
            // only logs the status, and a failed put is not retried.
            val request = responseDataMap.asPutDataRequest().setUrgent()
            val pendingResult: PendingResult<DataApi.DataItemResult> =
                    Wearable.DataApi.putDataItem(googleApiClient, request)
            pendingResult.setResultCallback {
                Utils.log("WearApiPresenter sendMissedRecords intent - ${it.status.status}")
            }
        }else{
            Utils.loge(googleApiClient.context, "WearApiPresenter dataMapItem == null")
        }

        realm.close()
    }

    /**
     * forceSyncAll picks every record and the forced request path; otherwise only unsynced records
     * are sent. showEmptySyncList only controls the toast. resetQuickRecord hands the chosen list
     * to Model.resetQuickRecord before anything is sent.
     */
    fun syncAll(googleApiClient: GoogleApiClient, forceSyncAll: Boolean = false, showEmptySyncList: Boolean = true, resetQuickRecord: Boolean = true){
        Utils.log("WearApiPresenter syncAll, force all: $forceSyncAll")

        val realm = Realm.getDefaultInstance()
        val recordsToSend: List<Record> = if (forceSyncAll) Model.getRecordsList(realm) else Model.getRecordsListNotSync(realm)

        if (resetQuickRecord){
            Model.resetQuickRecord(recordsToSend, realm)
        }

        // An empty list still produces an outgoing item, so the phone gets an empty-list response
        // instead of silence.
        if (recordsToSend.isEmpty()){
            if (showEmptySyncList) {
                Utils.toastRelease(googleApiClient.context, "Nothing to sync")
            }

            val responseDataMap = PutDataMapRequest.create(Const.RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR)
            Model.updateDataMap(responseDataMap)
            val request = responseDataMap.asPutDataRequest().setUrgent()
            val pendingResult: PendingResult<DataApi.DataItemResult> = Wearable.DataApi.putDataItem(googleApiClient, request)

            Utils.log("Nothing to sync")

            pendingResult.setResultCallback {
                Utils.log("WearApiPresenter syncAll intent - ${it.status.status}")
            }
            realm.close()

        }else{

            // The names are joined as a comma-separated string, the same format onDataChanged and
            // sendMissedRecords split on ",".
            val requestPath = if (forceSyncAll) Const.REQUEST_MISSED_RECORDS_FORCE else Const.REQUEST_MISSED_RECORDS
            val requestDataMap = PutDataMapRequest.create(requestPath)
            val stringBuilderRecords = StringBuilder()

            for (record in recordsToSend){
                // The loop leaves a comma after every name, for example "r1,r2,".
                // Utils.deleteLastSymbol is applied to the builder before it is stored.
                stringBuilderRecords.append(record.name + ",")
            }

            Utils.deleteLastSymbol(stringBuilderRecords)
            Utils.log("$stringBuilderRecords")
            requestDataMap.dataMap.putString(Const.RECORDS_NAMES_FROM_WEAR, stringBuilderRecords.toString())
            Model.updateDataMap(requestDataMap)
            val request = requestDataMap.asPutDataRequest().setUrgent()
            val pendingResult: PendingResult<DataApi.DataItemResult> = Wearable.DataApi.putDataItem(googleApiClient, request)

            pendingResult.setResultCallback {
                Utils.log("WearApiPresenter syncAll intent - ${it.status.status}")
            }

            realm.close()
        }
    }

    /**
     * Sends an item with no payload under TEST_MSG_FROM_WEAR. The result is not awaited, so the
     * toast appears whether or not delivery succeeds.
     */
    fun testMsg(googleApiClient: GoogleApiClient){
        val responseDataMap = PutDataMapRequest.create(Const.TEST_MSG_FROM_WEAR)
        Model.updateDataMap(responseDataMap)
        val request = responseDataMap.asPutDataRequest().setUrgent()
        Wearable.DataApi.putDataItem(googleApiClient, request)
        Utils.toastRelease(googleApiClient.context, "Check Phone")
    }
}
