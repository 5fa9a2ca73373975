/*
 * Handles Wearable Data API traffic between the phone and a watch: onDataChanged routes each
 * changed data item by its URI path to handlers that answer record-sync requests, save uploaded
 * audio assets and forward crash reports and events to analytics. Each outgoing message is built
 * as a PutDataMapRequest, passed through Model.updateDataMap, marked urgent and put with
 * Wearable.DataApi.putDataItem. An uploaded record goes from saveUploadedRecords to loadFile,
 * which runs downloadFile on an IO thread, optionally converts the raw audio, and then stores a
 * Realm Record on the main thread. The object keeps no connection state, so every call is given
 * the GoogleApiClient to use.
 */
package com.valmerio.wear_audio_recorder.presenter

import android.util.Log

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.AudioConverter
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.BuildConfig
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import io.realm.Realm

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object MobileApiPresenter {

    /**
     * Keys inside the nested crash DataMap: the report type string and the serialized Throwable
     * bytes, both read by sendCrashlyticsReport.
     */
    val DATA_MAP_REPORT_TYPE = "REPORT_TYPE"
    val DATA_MAP_ERROR = "ERROR"
    val PATH_CRASHLYTICS = "/crashlytics"
    /**
     * Set to true as a Crashlytics flag before a wear crash is logged, so those reports can be
     * told apart from phone crashes.
     */
    val CRASH_DATA_WEAR = "WEAR_REPORT"

    /**
     * Every path check below is a separate if on exact string equality (compareTo == 0), so an
     * item runs each handler whose path matches; deleted items are only logged.
     */
    fun onDataChanged(dataEvents: DataEventBuffer, googleApiClient: GoogleApiClient) {
        Utils.log("MobileApiPresenter onDataChanged")
        for (event in dataEvents) {

            if (event.type == DataEvent.TYPE_CHANGED) {
                Utils.log("MobileApiPresenter event.type == DataEvent.TYPE_CHANGED")
                val item = event.dataItem

                // Every changed item except event messages produces a toast naming its path,
                // including paths that a handler below also processes.
                if (item.uri.path.compareTo(Const.EVENT_MSG) != 0) {
                    Utils.toast(googleApiClient.context, "item: " + item.uri.path)
                }

                if (item.uri.path.compareTo(Const.TEST_MSG_FROM_WEAR) == 0) {
                    Utils.toastRelease(googleApiClient.context, "Test msg from wear")
                }

                if (item.uri.path.compareTo("/count") == 0) {
                    val dataMap = DataMapItem.fromDataItem(item).dataMap
                    Utils.toast(googleApiClient.context, "Count" + dataMap.getInt("A"))
                }

                // The plain and force requests share checkMissedRecords; the flag only changes
                // which path the "nothing missing" reply uses.
                if (item.uri.path.compareTo(Const.REQUEST_MISSED_RECORDS) == 0) {
                    checkMissedRecords(item, googleApiClient)
                }

                if (item.uri.path.compareTo(Const.REQUEST_MISSED_RECORDS_FORCE) == 0) {
                    checkMissedRecords(item, googleApiClient, true)
                }

                if (item.uri.path.compareTo(Const.RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR) == 0) {
                    Utils.toastRelease(googleApiClient.context, "No new Records")
                }

                if (item.uri.path.compareTo(Const.SEND_NEW_RECORDS) == 0) {
                    saveUploadedRecords(item, googleApiClient)
                }

                if (item.uri.path.compareTo(Const.EXCEPTION_MSG) == 0) {
                    Analytic.sendCrashlyticsReport()
                    val dataMapItem = DataMapItem.fromDataItem(item)
                    // The exception payload is itself a serialized DataMap stored as a byte array
                    // under EXCEPTION_MSG_KEY, so it is unpacked before sendCrashlyticsReport
                    // reads the error from it.
                    val dataMapException = DataMap.fromByteArray(dataMapItem.dataMap.getByteArray(Const.EXCEPTION_MSG_KEY))
                    Utils.log("EXCEPTION_MSG " + dataMapItem + " " + dataMapException)
                    sendCrashlyticsReport(dataMapException)
                }

                if (item.uri.path.compareTo(Const.EVENT_MSG) == 0) {
                    Analytic.sendEventFromWear()
                    val dataMapItem = DataMapItem.fromDataItem(item)
                    val eventMsg = dataMapItem.dataMap.getString(Const.EVENT_MSG_KEY)
                    Utils.log("EVENT_MSG " + dataMapItem + " " + eventMsg)
                    sendEventFromWearToAnalytic(eventMsg)
                }

            } else if (event.type == DataEvent.TYPE_DELETED) {
                Utils.log("MobileApiPresenter event.type == DataEvent.TYPE_DELETED")
            }
        }
    }

    /**
     * Null or empty event strings are dropped without reaching analytics.
     */
    private fun sendEventFromWearToAnalytic(eventMsg: String?) {
        if (eventMsg != null && eventMsg.length > 0) {
            Analytic.sendEventFromWearToAnalytic(eventMsg)
        }
    }

    /**
     * Compares the comma-separated record names sent by the watch with the names stored in Realm
     * and replies with the ones the phone lacks. For example, with "a,b,,c" from the watch and
     * only b stored, the empty entry is skipped and the builder becomes "a,c," before
     * deleteLastSymbol runs on it. When nothing is missing, the reply echoes the watch's own names
     * string instead. The Realm instance opened here is closed at the end.
     */
    private fun checkMissedRecords(item: DataItem, mGoogleApiClient: GoogleApiClient, forceSyncAll: Boolean = false) {
        val realm = Realm.getDefaultInstance()
        val records = Model.getRecordsList(realm)
        val stringBuilder = StringBuilder()

        val dataMapItem = DataMapItem.fromDataItem(item)

        // Without the names key no reply is sent at all; the watch only gets an error logged on
        // this side.
        if (dataMapItem != null && dataMapItem.dataMap.getString(Const.RECORDS_NAMES_FROM_WEAR) != null) {
            val namesString = dataMapItem.dataMap.getString(Const.RECORDS_NAMES_FROM_WEAR)
            val namesFromWear = namesString.split(",")

            for (recNameFromWear in namesFromWear) {
                if (recNameFromWear.length > 0) {
                    var fileExist = false
                    // Linear scan over all stored records for each name, so cost grows with names
                    // times records.
                    for (record in records) {
                        if (record.name == recNameFromWear) {
                            fileExist = true
                            break
                        }
                    }
                    if (!fileExist) {
                        stringBuilder.append(recNameFromWear + ",")
                    }
                }
            }

            if (stringBuilder.length == 0) {
                // The forced request gets its own reply path, so the watch can tell which of its
                // two requests was answered.
                val dataMap = PutDataMapRequest.create(if (forceSyncAll) Const.RESPONSE_NO_MISSED_RECORDS_FORCE else Const.RESPONSE_NO_MISSED_RECORDS)
                dataMap.dataMap.putString(Const.RECORDS_NAMES_IN_REQUEST, namesString)
                Model.updateDataMap(dataMap)
                val request = dataMap.asPutDataRequest().setUrgent()

                val pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request)
                Utils.toast(mGoogleApiClient.context, "Sync - no missed records, forcedAll - " + forceSyncAll)
                pendingResult.setResultCallback { dataItemResult -> Utils.log("WearApiPresenter syncAll intent - " + dataItemResult.status.status) }
            } else {
                Utils.deleteLastSymbol(stringBuilder)

                val responseDataMap = PutDataMapRequest.create(Const.RESPONSE_MISSED_RECORDS)
                responseDataMap.dataMap.putString(Const.RECORDS_NAMES_FROM_PHONE, stringBuilder.toString())
                Model.updateDataMap(responseDataMap)

                Utils.log("MobileApiPresenter checkMissedRecords, records: " + stringBuilder.toString() + ", final map:   + " + responseDataMap)
                val request = responseDataMap.asPutDataRequest().setUrgent()

                val pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request)
                pendingResult.setResultCallback { dataItemResult -> Utils.log("MobileApiPresenter checkMissedRecords intent - " + dataItemResult.status.status) }
            }
        } else {
            Utils.loge(mGoogleApiClient.context, "MobileApiPresenter dataMapItem == null")
        }

        realm.close()

    }

    /**
     * Starts a download for every listed name that has an attached asset and marks that name true
     * in an acknowledgement map, which is put right after the loop. Because loadFile is
     * asynchronous, a true entry means the download was started, not that the file was saved. The
     * acknowledgement is sent even when the names key is missing, and in that case it holds no
     * names.
     */
    fun saveUploadedRecords(item: DataItem, mGoogleApiClient: GoogleApiClient) {
        val uploadedDataMap = PutDataMapRequest.create(Const.UPLOADED_RESPONSE_FROM_MOBILE)

        val dataMapItem = DataMapItem.fromDataItem(item)

        var needConvert = false
        // Conversion is done only when the watch did not set KEY_NEW_WEAR and this build's
        // application id contains "wear_audio_recorder"; either condition alone leaves files as
        // received.
        if (!dataMapItem.dataMap.getBoolean(Const.KEY_NEW_WEAR, false) &&
                BuildConfig.APPLICATION_ID.contains("wear_audio_recorder")) {
            needConvert = true
        }
        Utils.log("MobileApiPresenter needConvert - " + !dataMapItem.dataMap.getBoolean(Const.KEY_NEW_WEAR, false) + " - " + BuildConfig.APPLICATION_ID + " - " + BuildConfig.APPLICATION_ID.contains("wear_audio_recorder") + " ")
        Utils.log("MobileApiPresenter needConvert result - " + needConvert + " ")

        if (dataMapItem != null && dataMapItem.dataMap.getString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA) != null) {
            Utils.log("MobileApiPresenter saveUploadedRecords keySet - " + dataMapItem.dataMap.keySet())
            // The builder starts with one space and gets ", " after each name, so " a, b, " is
            // trimmed to " a, b" and the toast reads "Uploaded 2 rec: [ a, b ]".
            val stringBuilder = StringBuilder(" ")
            var recCount = 0

            val namesString = dataMapItem.dataMap.getString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA)
            val namesRecToSave = namesString.split(",")

            for (nameRec in namesRecToSave) {

                // The Const.TIME entry and names with no asset are skipped, and they are left out
                // of both the count and the acknowledgement.
                if (nameRec != Const.TIME && dataMapItem.dataMap.getAsset(nameRec) != null) {
                	recCount++
                    stringBuilder.append(nameRec).append(", ")
                    Utils.log(nameRec + " -- " + dataMapItem.dataMap.getBoolean(Const.MARK_MASK + nameRec))

                    val asset = dataMapItem.dataMap.getAsset(nameRec)
                    // The per-record mark flag is stored under MARK_MASK plus the record name and
                    // is passed through to conversion and to the Realm record.
                    loadFile(nameRec, asset, dataMapItem.dataMap.getBoolean(Const.MARK_MASK + nameRec), mGoogleApiClient, needConvert)
                    uploadedDataMap.dataMap.putBoolean(nameRec, true)
                }else{
                    Utils.log("MobileApiPresenter MobileApiPresenter null asset for " + nameRec)
                }
            }

            // Length above 3 means at least one name was appended (the shortest case, " x, ", has
            // length 4); the two deletes remove the trailing comma and space.
            if (stringBuilder.length > 3) {
                stringBuilder.deleteCharAt(stringBuilder.length-1).deleteCharAt(stringBuilder.length-1)
            }

            Utils.toastRelease(mGoogleApiClient.context, "Uploaded " + recCount + " rec: [" + stringBuilder + " ]")

        } else {
            Utils.log("MobileApiPresenter dataMapItem == null")
        }

        Model.updateDataMap(uploadedDataMap)

        val putDataReq = uploadedDataMap.asPutDataRequest().setUrgent()
        val pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
        pendingResult.setResultCallback { dataItemResult -> Utils.log("MobileApiPresenter Uploaded " + dataItemResult.status) }
    }

    /**
     * Observable.defer postpones the blocking download until subscription, which happens on
     * Schedulers.io(). A null file is turned into an IOException, so the Realm record is written
     * on the main thread only after a successful download. Errors end up as a toast with the
     * exception message. The subscription is not kept, so the work cannot be cancelled from here.
     */
    fun loadFile(name: String, asset: Asset, isMark: Boolean, googleApiClient: GoogleApiClient, needConvert: Boolean) {
        Analytic.loadFile();
        Utils.log("MobileApiPresenter loadFile, name - " + name + ", asset - " + asset)
        Observable.defer<File> {
            val myFile = downloadFile(name, asset, googleApiClient, needConvert, isMark)
            Utils.log("MobileApiPresenter download file  - " + myFile?.name + " , size: " + myFile?.length() + " , path:  + " + myFile?.absolutePath)
            Observable.just(myFile ?: throw IOException("Not loaded: " + name))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { saveLoadedRecordInRealm(name, isMark) }
                .subscribe({ }) { throwable ->
                    Utils.toast(googleApiClient.context, throwable.message)
                    Utils.log(throwable.stackTrace)
                }
    }

    /**
     * Runs as an asynchronous Realm transaction through Model, using insertOrUpdate with the
     * record name and mark flag.
     */
    private fun saveLoadedRecordInRealm(nameRec: String, mark: Boolean) {
        Model.executeTransactionAsync { realm -> realm.insertOrUpdate(Record(nameRec, isMarked = mark)) }
    }


    /**
     * Blocks twice: up to 3000 ms waiting for the client to connect, then on await() for the
     * asset's file descriptor, so it must run off the main thread, as loadFile arranges. It
     * returns null when the connection fails or the asset stream is null. Otherwise it copies the
     * stream into the record's file using an 8024-byte buffer and, if asked, converts that file in
     * place with the mark flag.
     */
    private fun downloadFile(recordName: String, asset: Asset?, googleApiClient: GoogleApiClient, needConvert: Boolean, mark: Boolean): File? {
        asset ?: throw IllegalArgumentException("Asset must be non-null")

        var myFile: File? = null

        val result = googleApiClient.blockingConnect(3000, TimeUnit.MILLISECONDS)

        if (result.isSuccess) {
            val assetResult = Wearable.DataApi.getFdForAsset(googleApiClient, asset).await()
            val inputStream = assetResult.inputStream

            if (inputStream == null) {
                Utils.loge(googleApiClient.context, "MobileApiPresenter Requested an unknown Asset.")
            } else {
                myFile = FileUtils.getFile(googleApiClient.context, recordName)
                // use closes the file output stream even if the copy throws, before any conversion
                // reads the file.
                FileOutputStream(myFile).use { fos -> FileUtils.copy(inputStream, fos, 8024) }
                if (needConvert) {
                    Utils.log("MobileApiPresenter convert file: " + recordName)
                    AudioConverter.rawToWave(myFile, googleApiClient.context, mark)
                }
                Utils.log("MobileApiPresenter File saved name: " + recordName)
            }
        }

        return myFile
    }

    /**
     * Reads a Throwable from the DATA_MAP_ERROR bytes and sends it to Crashlytics, together with
     * every other key of the map copied as a Crashlytics string. A marker RuntimeException is
     * logged before the wear error. If deserialization fails with an IOException (including a
     * rejected class) or ClassNotFoundException, only an error is logged and nothing reaches
     * Crashlytics.
     */
    private fun sendCrashlyticsReport(dataMap: DataMap) {
        Utils.log("Trying to send crashlytics report")

        val reportType = dataMap.getString(DATA_MAP_REPORT_TYPE)

        val bis = ByteArrayInputStream(dataMap.getByteArray(DATA_MAP_ERROR))
        try {
            // resolveClass is called for each class descriptor met in the stream, including those
            // of nested fields, so one disallowed class aborts the whole read with
            // InvalidClassException.
            val ois = object : ObjectInputStream(bis) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    val cls = super.resolveClass(desc)
                    if (!isErrorReportClass(cls)) {
                        throw InvalidClassException(desc.name, "Unexpected class in error report")
                    }
                    return cls
                }
            }
            val wearError = ois.readObject() as Throwable
            Log.d(Const.TAG, "Crash report received from wear device: type=" + reportType, wearError)
            Crashlytics.setBool(CRASH_DATA_WEAR, true)
            for (key in dataMap.keySet()) {
                // The serialized error is skipped here by a case-insensitive match, so only the
                // other entries become Crashlytics keys.
                if (!key.equals(DATA_MAP_ERROR, ignoreCase = true)) {
                    Log.d(Const.TAG, "data_map.$key=${dataMap.getString(key)}")
                    Crashlytics.setString(key, dataMap.getString(key))
                }
            }

            Crashlytics.log("Wear Exception")
            Crashlytics.logException(RuntimeException("Wear Exception"))
            Crashlytics.logException(wearError)

            Log.d(Const.TAG, "Crashlytics report sent")
        } catch (ex: IOException) {
            Log.e(Const.TAG, "error deserialazing DATA_MAP_ERROR")
            try {
                bis.close()
            } catch (ex: IOException) {
                // ignore close exception
            }
        } catch (ex: ClassNotFoundException) {
            Log.e(Const.TAG, "error deserialazing DATA_MAP_ERROR")
            try {
                bis.close()
            } catch (ex: IOException) {
                // ignore close exception
            }
        }
    }

    /**
     * Unwraps array types down to their element type before checking, so StackTraceElement[]
     * passes as StackTraceElement and int[][] passes as a primitive. Accepted types are
     * primitives, Throwable subclasses, StackTraceElement, String, ArrayList and nested classes of
     * java.util.Collections such as its unmodifiable list wrappers.
     */
    private fun isErrorReportClass(cls: Class<*>): Boolean {
        var type: Class<*> = cls
        while (type.isArray) {
            type = type.componentType
        }
        return type.isPrimitive ||
                Throwable::class.java.isAssignableFrom(type) ||
                type == StackTraceElement::class.java ||
                type == String::class.java ||
                type == java.util.ArrayList::class.java ||
                type.name.startsWith("java.util.Collections$")
    }

    /**
     * Sends an urgent REQUEST_UPDATE item with no payload of its own beyond what
     * Model.updateDataMap adds.
     */
    fun updateRecords(googleApiClient: GoogleApiClient){
        val responseDataMap = PutDataMapRequest.create(Const.REQUEST_UPDATE)
        Model.updateDataMap(responseDataMap)
        val request = responseDataMap.asPutDataRequest().setUrgent()
        Wearable.DataApi.putDataItem(googleApiClient, request)
    }

    fun setLowBitrate(googleApiClient: GoogleApiClient, enable: Boolean) {
        // The on/off state is carried only by the path; the map has no value of its own for it.
        val dataMap = PutDataMapRequest.create(if (enable) Const.LOW_BIT_FROM_PHONE_ENABLE else Const.LOW_BIT_FROM_PHONE_DISABLE)
        Model.updateDataMap(dataMap)
        val request = dataMap.asPutDataRequest().setUrgent()
        Wearable.DataApi.putDataItem(googleApiClient, request)
        Utils.toastRelease(googleApiClient.context, "Check wear notice")
    }

    /**
     * Counterpart to the TEST_MSG_FROM_WEAR path that onDataChanged answers with a toast.
     */
    fun testMsg(googleApiClient: GoogleApiClient) {
        val responseDataMap = PutDataMapRequest.create(Const.TEST_MSG_FROM_PHONE)
        Model.updateDataMap(responseDataMap)
        val request = responseDataMap.asPutDataRequest().setUrgent()
        Wearable.DataApi.putDataItem(googleApiClient, request)
    }
}
