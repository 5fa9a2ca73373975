/*
 * Keeps Realm Record rows and the recording files on disk in step, with wear-specific variants
 * alongside the general ones. Queries sort records with marked ones first and then by name.
 * Migration converts old raw recordings to wav, and the rebuild routines recreate rows from the
 * wav files, dropping the last four characters of each file name to get the record name. Record
 * name and file name are the same key, so file deletion and row deletion are paired by name.
 * Writes go through Realm transactions, many of them async on a background Realm, and a PrefHelper
 * flag gates migration.
 */
package com.valmerio.audiotodolib.model

import android.content.Context

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.RealmCheck
import com.valmerio.audiotodolib.data.Record
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.io.DataInputStream
import java.io.FileInputStream

import kotlin.io.use

import rx.Observable

object Model {

    /**
     * Emits the record list each time the Realm results change, once they are loaded. isMarked
     * sorts descending so marked records come first, and name sorts descending only when
     * use_desc_sort is true. The map step only widens RealmResults to List.
     */
    fun getRecords(realm: Realm, use_desc_sort: Boolean): Observable<List<Record>> =
            realm.where(Record::class.java)
                    .findAllSorted(arrayOf("isMarked", "name"), arrayOf(Sort.DESCENDING, if (use_desc_sort) Sort.DESCENDING else Sort.ASCENDING))
                    .asObservable()
                    .filter { it.isLoaded }
                    .map { it }

    /**
     * Uses the same query and ordering as getRecords but returns the live RealmResults, which stay
     * tied to the given realm and cannot be used after it is closed.
     */
    fun getRecordsListSorted(realm: Realm, use_desc_sort: Boolean): RealmResults<Record> =
            realm.where(Record::class.java)
                    .findAllSorted(arrayOf("isMarked", "name"), arrayOf(Sort.DESCENDING, if (use_desc_sort) Sort.DESCENDING else Sort.ASCENDING))

    fun getRecordsList(realm: Realm): List<Record> =
            realm.where(Record::class.java)
                    .findAll()

    /**
     * Returns records not yet sent to the phone, in ascending name order; haveNotSync and
     * migrateDbWear rely on it.
     */
    fun getRecordsListNotSync(realm: Realm): List<Record> =
            realm.where(Record::class.java)
                    .equalTo("isSyncedWithPhone", false)
                    .findAllSorted("name")

    fun getRecordsListIn(realm: Realm, names: List<String>): List<Record> =
            realm.where(Record::class.java)
                    .`in`("name", names.toTypedArray())
                    .findAll()

    fun test() = Record()

    /**
     * Runs only while the PrefHelper migrated flag is unset. Each file in the old recording
     * directory whose name lacks "wav" is converted by AudioConverter.rawToWave into the file
     * FileUtils.getFile gives for the same name. The source file is deleted only after the
     * conversion returns without throwing.
     */
    fun migrateDb(context: Context) {
        if (!PrefHelper.isMigrated(context)) {
            Utils.log("Migrate now")
            val listOfFilesOld = FileUtils.getRecDirOld(context).listFiles()
            if (listOfFilesOld != null && listOfFilesOld.isNotEmpty()) {
                listOfFilesOld.forEach {
                    if (!it.name.contains("wav")) {
                        val name = it.name
                        val fileResult = FileUtils.getFile(context, name)
                        // A null target skips this file with a toast and keeps the old file.
                        if (fileResult == null) {
                            Utils.toastRelease(context, "Cant convert " + it + " , cant create file")
                        } else {
                            try {
                                AudioConverter.rawToWave(FileUtils.getFileOld(context, name), fileResult, context)
                                it.delete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }
            // The flag is set even when some files failed, so those files are not retried on a
            // later call.
            PrefHelper.setMigrated(context)
        }
    }

    /**
     * With no rows in Realm, this falls back to the directory scan of migrateDb. Otherwise it
     * converts only the old files of records not yet synced with the phone, then sets the migrated
     * flag and rebuilds the rows from disk.
     */
    fun migrateDbWear(context: Context) {
        if (!PrefHelper.isMigrated(context)) {
            // countTotal opens and closes its own Realm to count all records.
            if (countTotal == 0L) {
                migrateDb(context)
            } else {
                val realm = Realm.getDefaultInstance()
                val list = getRecordsListNotSync(realm)
                for (rec in list) {
                    try {
                        val fileResult = FileUtils.getFile(context, rec.name)
                        val oldFile = FileUtils.getFileOld(context, rec.name)
                        AudioConverter.rawToWave(oldFile, fileResult , context)
                        oldFile?.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                realm.close()
                PrefHelper.setMigrated(context)
                // Rows are recreated from the wav files on disk, so a record without a wav file
                // does not come back.
                reSyncDbWithoutMigrate(context)
            }
        }
    }

    /**
     * Migrates old records, then rebuilds Realm records from the wav files on disk
     */
    fun reSyncDb(context: Context) {
        Utils.log("reSyncDb")
        migrateDb(context)
        reSyncDbWithoutMigrate(context)
    }

    /**
     * Works like reSyncDb but uses the wear migration. When migrateDbWear takes its rebuild
     * branch, reSyncDbWithoutMigrate runs once there and once more here.
     */
    fun reSyncDbWear(context: Context) {
        Utils.log("reSyncDb")
        migrateDbWear(context)
        reSyncDbWithoutMigrate(context)
    }

    /**
     * Replaces every Record with one row per file in the recording directory whose name contains
     * "wav". Each name is the file name minus its last four characters, e.g. "note.wav" becomes
     * "note". Marked, listened and synced state from the old rows is not carried over. A null or
     * empty listing changes nothing.
     */
    fun reSyncDbWithoutMigrate(context: Context) {
        Utils.log("reSyncDb")
        val realm = Realm.getDefaultInstance()
        val listOfFiles = FileUtils.getRecDir(context).listFiles()
        if (listOfFiles != null && listOfFiles.isNotEmpty())
            realm.executeTransactionAsync(
                    Realm.Transaction {
                        it.where(Record::class.java)
                                .findAll()
                                .deleteAllFromRealm()
                        listOfFiles.asSequence()
                                .filter { it.name.contains("wav") }
                                .forEach { fileName ->
                                    it.insertOrUpdate(Record(fileName.name.substring(0, fileName.name.length - 4)))
                                }
                    },
                    Realm.Transaction.OnError {
                        it.printStackTrace()
                    }
            )
        // The async transaction runs on its own background Realm, so this instance is closed as
        // soon as the transaction is queued.
        realm.close()
    }

    /**
     * Inserts new Realm record.
     */
    fun addTestRec(realm: Realm) {
        realm.executeTransactionAsync(
                Realm.Transaction {
                    // The current millisecond time in the name makes successive calls normally
                    // produce different names.
                    it.insertOrUpdate(Record("Test " + System.currentTimeMillis()))
                },
                Realm.Transaction.OnError {
                    it.printStackTrace()
                }
        )
    }

    fun delRecordAndFile(name: String, context: Context) {
        // The file is deleted first and synchronously. The row is removed later in an async
        // transaction, and a missing row is only logged.
        delFile(name, context)
        executeTransactionAsync(
                Realm.Transaction {
                    val rec = it.where(Record::class.java)
                            .equalTo("name", name)
                            .findFirst()
                    if (rec != null) {
                        rec.deleteFromRealm()
                        Utils.log("Deleted " + name + " ")
                    } else
                        Utils.loge("Realm object not found ($name)")
                }
        )
    }

    /**
     * Failures are logged, not thrown: both a null file from FileUtils.getFile and a false result
     * from File.delete end up in the log.
     */
    fun delFile(name: String, context: Context) {
        val file = FileUtils.getFile(context, name)
        if (file == null)
            Utils.loge("file - $name null")
        else if (!file.delete())
            Utils.loge("file - $name not deleted")
    }

    /**
     * Saves new record, marked records get the mark prefix in their name
     * @param name Record name
     */
    fun saveNewRecord(name: String, isFromQuickRecord: Boolean, isMarked: Boolean) {
        Utils.log("saveNewRecord")
        var fileName = name
        // A marked record is stored under Const.MARK_FILE plus the name. syncRecordsWithDisk later
        // treats any name containing that prefix as marked.
        if (isMarked) {
            fileName = Const.MARK_FILE + fileName
        }
        val realm = Realm.getDefaultInstance()
        // The transaction is synchronous, so the row exists when this returns; the instance is
        // closed afterwards.
        realm.executeTransaction(Realm.Transaction {
            it.insertOrUpdate(Record(fileName, isFromQuickRecord, isMarked))
        })
        realm.close()
    }

    /**
     * Sends the record file to the phone as a data asset
     */
    fun syncRecordWithPhone(fileName: String, googleApiClient: GoogleApiClient, isMarked: Boolean) {
        // Reads the whole file into memory and wraps it as a Wearable Asset keyed by the file name
        // under the Const.SEND_NEW_RECORDS path. The map also carries the name, a new-from-wear
        // flag, an optional mark entry and a TIME value.
        Utils.log("syncRecordWithPhone $fileName")
        val context = googleApiClient.context
        val file = FileUtils.getFile(context, fileName)
        if (file == null) {
            Utils.toastRelease(googleApiClient.context, "Cant sync records, because sync file null")
        } else {
            // The buffer size is the file length cast to Int, and readFully fills it exactly. A
            // read error logs and returns without sending anything.
            val bFile = ByteArray(file.length().toInt())
            try {
                DataInputStream(FileInputStream(file)).use { it.readFully(bFile) }
            } catch (e: Exception) {
                e.printStackTrace()
                Utils.loge(googleApiClient.context, "sendTextFile Error: " + e.toString())
                return
            }
            val asset = Asset.createFromBytes(bFile)
            val dataMap = PutDataMapRequest.create(Const.SEND_NEW_RECORDS)
            dataMap.dataMap.putAsset(fileName, asset)
            dataMap.dataMap.putString(Const.RECORDS_NAMES_FROM_WEAR_WITH_DATA, fileName)
            dataMap.dataMap.putBoolean(Const.KEY_NEW_WEAR, true)
            if (isMarked) {
                // The mark is sent as a separate boolean whose key is Const.MARK_MASK followed by
                // the file name.
                dataMap.dataMap.putBoolean(Const.MARK_MASK + fileName, true)
            }
            // updateDataMap adds a fresh nanoTime string, so the data item content changes on
            // every call, even when the same file is resent.
            updateDataMap(dataMap)
            // setUrgent asks the Data Layer to deliver the item without its usual batching delay.
            // The callback only logs the status code.
            val request = dataMap.asPutDataRequest().setUrgent()
            val pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request)
            pendingResult.setResultCallback { dataItemResult -> Utils.log("File intent - " + dataItemResult.status.status) }
        }
    }

    /**
     * Marks record as synchronized, or deletes it with its file when delete after sync is on
     * @param fileName Record name
     */
    fun setRecordSynchronizedWear(fileName: String, context: Context) {
        Utils.log("setRecordSynchronizedWear $fileName")
        // With delete-after-sync on, the row is deleted in an async transaction while the file is
        // deleted right away, so the file can be gone before the row is. Otherwise the row gets
        // isSyncedWithPhone set to true.
        if (PrefHelper.isDelAfterSync(context)) {
            executeTransactionAsync(
                    Realm.Transaction {
                        val rec = it.where(Record::class.java)
                                .equalTo("name", fileName)
                                .findFirst()
                        if (rec != null) {
                            rec.deleteFromRealm()
                        } else {
                            Utils.loge(context, "setRecordSynchronizedWear: rec = null")
                        }
                    }
            )
            val file = FileUtils.getFile(context, fileName)
            file?.delete()
        } else {
            executeTransactionAsync(
                    Realm.Transaction {
                        val rec = it.where(Record::class.java)
                                .equalTo("name", fileName)
                                .findFirst()

                        if (rec != null) {
                            rec.isSyncedWithPhone = true
                            it.insertOrUpdate(rec)
                            Utils.log("setRecordSynchronizedWear  " + fileName + " SAVED")
                        } else {
                            Utils.loge(context, "setRecordSynchronizedWear: rec = null")
                        }
                    }
            )
        }
    }

    /**
     * Opens a default Realm just for this transaction and closes it from the success or error
     * callback, so callers need no instance of their own. Errors are only printed. Because
     * callbacks are given, Realm requires the calling thread to have a Looper.
     */
    fun executeTransactionAsync(transaction: Realm.Transaction) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(transaction,
                Realm.Transaction.OnSuccess { realm.close() },
                Realm.Transaction.OnError {
                    it.printStackTrace()
                    realm.close()
                }
        )
    }

    /**
     * Marks record as listened
     * @param fileName Record name
     */
    fun setListened(fileName: String) {
        // A found row gets isListened set inside the async transaction, and the change is saved
        // when the transaction commits; a missing row is only logged.
        Utils.log("setListened $fileName")
        executeTransactionAsync(
                Realm.Transaction() {
                    val rec = it.where(Record::class.java)
                            .equalTo("name", fileName)
                            .findFirst()
                    if (rec != null) {
                        rec.isListened = true
                    } else {
                        Utils.loge("setListened: rec = null")
                    }
                }
        )
    }

    /**
     * Check is Realm has been correct installed
     */
    fun checkRealm(context: Context) {
        Utils.log("checkRealm")
        val realm = Realm.getDefaultInstance()
        // RealmCheck works as a marker row. When it is absent, the database is rebuilt through
        // reSyncDb and the marker is inserted, so later calls skip the rebuild.
        val check = realm.where(RealmCheck::class.java).findFirst()
        if (check == null) {
            Utils.log("checkRealm check == null")
            reSyncDb(context)
            realm.executeTransaction(Realm.Transaction {
                it.insertOrUpdate(RealmCheck())
            })
        } else {
            Utils.log("checkRealm check NOT null")
        }

        realm.close()
    }

    /**
     * Check is Realm has been correct installed
     */
    fun checkRealmWear(context: Context) {
        Utils.log("checkRealmWear")
        val realm = Realm.getDefaultInstance()
        // Uses the same marker check as checkRealm but rebuilds through reSyncDbWear.
        val check = realm.where(RealmCheck::class.java).findFirst()
        if (check == null) {
            Utils.log("checkRealmWear check == null")
            reSyncDbWear(context)
            realm.executeTransaction(Realm.Transaction {
                it.insertOrUpdate(RealmCheck())
            })
        } else {
            Utils.log("checkRealmWear check NOT null")
        }
        realm.close()
    }

    /**
     * Puts current TIME into the data map
     * @param dataMap DataMapRequest
     */
    fun updateDataMap(dataMap: PutDataMapRequest) {
        // System.nanoTime gives a value that differs between calls; it is stored as a string under
        // Const.TIME.
        dataMap.dataMap.putString(Const.TIME, System.nanoTime().toString())
    }

    /**
     * Delete listened records
     */
    fun deleteListened(context: Context) {

        val realm = Realm.getDefaultInstance()
        // Names are copied out first because managed records become invalid once they are deleted
        // from Realm.
        val recordsName  = realm.where(Record::class.java)
                .equalTo("isListened", true)
                .findAll().map {
                    it.name
                }
        // The rows are deleted synchronously, then the matching files are removed by name through
        // delFile.
        realm.executeTransaction(
                Realm.Transaction {
                    it.where(Record::class.java)
                            .equalTo("isListened", true)
                            .findAll()
                            .deleteAllFromRealm()
                }
        )
        for (rec in recordsName) {
            delFile(rec, context)
        }
        realm.close()
    }

    /**
     * Delete all records
     */
    fun deleteAll(context: Context) {

        val realm = Realm.getDefaultInstance()
        // Row deletion is queued as an async transaction, while the loop below queries this
        // instance and deletes each record's file by name. Errors in both paths are only logged.
        realm.executeTransactionAsync(
                Realm.Transaction {
                    it.where(Record::class.java)
                            .findAll()
                            .deleteAllFromRealm()

                },
                Realm.Transaction.OnSuccess {
                },
                Realm.Transaction.OnError {
                    it.printStackTrace()
                }
        )
        for(rec in realm.where(Record::class.java)
                .findAll()){
            delFile(rec.name, context)
        }
        realm.close()
    }

    /**
     * Delete synchronized records
     */
    fun deleteSynchronized(context: Context) {

        val realm = Realm.getDefaultInstance()
        // Follows the same pattern as deleteAll, limited to records whose isSyncedWithPhone is
        // true.
        realm.executeTransactionAsync(
                Realm.Transaction {
                    it.where(Record::class.java)
                            .equalTo("isSyncedWithPhone", true)
                            .findAll()
                            .deleteAllFromRealm()
                },
                Realm.Transaction.OnSuccess {

                },
                Realm.Transaction.OnError {
                    it.printStackTrace()
                }
        )
        for(rec in realm.where(Record::class.java)
                .equalTo("isSyncedWithPhone", true)
                .findAll()){
            delFile(rec.name, context)
        }
        realm.close()
    }

    /**
     * Returns true when at least one record is unsynced; the instance is closed on both branches
     * before returning.
     */
    fun haveNotSync(): Boolean {
        val realm = Realm.getDefaultInstance()
        val rec = getRecordsListNotSync(realm)
        return if (rec.isEmpty()) {
            realm.close()
            false
        } else {
            realm.close()
            true
        }
    }

    /**
     * Sets isSyncedWithPhone to true on every unsynced record in an async transaction; this
     * instance is closed once the transaction is queued.
     */
    fun setAllRecordsSynced() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(
                Realm.Transaction {
                    it.where(Record::class.java)
                            .equalTo("isSyncedWithPhone", false)
                            .findAll()
                            .forEach {
                                it.isSyncedWithPhone = true
                            }
                },
                Realm.Transaction.OnError {
                    it.printStackTrace()
                })
        realm.close()
    }

    fun isQuickRecord(filterKeySet: Set<String>): Boolean {
        // Only a set holding exactly one name is looked up. An empty set, a set of two or more
        // names, and a name with no record all return false.
        if (filterKeySet.isEmpty() || filterKeySet.size > 1) return false
        // use closes the Realm on every return path, including the early return from the elvis
        // branch.
        Realm.getDefaultInstance().use { realm ->
            val rec = realm.where(Record::class.java)
                    .equalTo("name", filterKeySet.toTypedArray()[0])
                    .findFirst()
            ?: run {
                Utils.loge("rec==null in isQuickRecord")
                return false
            }
            return rec.isFromQuickRecord
        }
    }

    /**
     * The records must be managed by the given realm, since their fields are changed inside its
     * synchronous transaction.
     */
    fun resetQuickRecord(records: List<Record>, realm: Realm) {
        realm.executeTransaction(Realm.Transaction {
            for (element in records) element.isFromQuickRecord = false
        })
    }

    fun setSyncedWithPhone(fileNames: List<String>) {
        // Records whose name is in fileNames are marked synced in an async transaction; use closes
        // this instance after the transaction is queued.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync(
                    Realm.Transaction {
                        it.where(Record::class.java)
                                .`in`("name", fileNames.toTypedArray())
                                .findAll()
                                .forEach {
                                    it.isSyncedWithPhone = true
                                }
                    },

                    Realm.Transaction.OnSuccess {

                    },

                    Realm.Transaction.OnError {
                        it.printStackTrace()
                    }
            )
        }
    }

    /**
     * Updates only the isMarked flag of the first record with this name, synchronously. The name
     * keeps or lacks the Const.MARK_FILE prefix as before.
     */
    fun setMarked(name: String, isMarked: Boolean) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(Realm.Transaction {
                it.where(Record::class.java)
                        .equalTo("name", name)
                        .findFirst()
                        .isMarked = isMarked
            })
        }
    }
    /**
     * Each read opens and closes its own default Realm to count records with isMarked true.
     */
    val countMarkRec: Long
        get() {
            Realm.getDefaultInstance().use { realm ->

                return realm.where(Record::class.java).equalTo("isMarked", true).count()
            }
        }
    /**
     * Each read counts all records using a fresh Realm.
     */
    val countTotal: Long
        get() {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(Record::class.java).count()
            }
        }

    /**
     * Rebuilds the rows only when the number of wav files differs from the number of records. If
     * the counts match, a changed file set with equal counts is not picked up.
     */
    fun syncRecordsWithDisk(context: Context) {
        Utils.log("syncRecordsWithDisk check")
        val listOfFiles = FileUtils.getRecDir(context).listFiles()
        if (listOfFiles != null) {

            val realm = Realm.getDefaultInstance()
            val listOfRecords = getRecordsList(realm)
            val listOfFilesFiltered = listOfFiles.asSequence().filter { it.name.contains("wav") }.toList()
            if (listOfFilesFiltered.size != listOfRecords.size) {
                Utils.log("syncRecordsWithDisk start")
                val mapListened = HashMap<String, Boolean>()
                val mapMarked = HashMap<String, Boolean>()

                // Flags are copied into plain maps because the async transaction runs on another
                // thread, where these managed records cannot be used.
                for (record in listOfRecords) {
                    mapListened[record.name] = record.isListened
                    mapMarked[record.name] = record.isMarked
                }
                realm.executeTransactionAsync(
                        Realm.Transaction {
                            it.where(Record::class.java).findAll().deleteAllFromRealm()
                            listOfFiles.asSequence().filter { it.name.contains("wav") }
                                    .map {
                                        // Drops the last four characters of the file name, e.g.
                                        // "abc.wav" becomes "abc".
                                        it.name.substring(0, it.name.length - 4)
                                    }
                                    .map {
                                        Utils.log("syncRecordsWithDisk $it")
                                        it
                                    }
                                    .forEach { fileName ->
                                        val rec = Record(fileName)
                                        if (mapListened[fileName] == true) {
                                            rec.isListened = true
                                        }
                                        // A name containing Const.MARK_FILE is marked whatever its
                                        // old flag was. Otherwise the saved flag decides, and a
                                        // name with no saved entry keeps the isMarked value that
                                        // Record sets.
                                        if (fileName.contains(Const.MARK_FILE)) {
                                            rec.isMarked = true
                                        } else if (mapMarked[fileName] == true) {
                                            rec.isMarked = true
                                        }
                                        it.insertOrUpdate(rec)
                                    }
                        },

                        Realm.Transaction.OnError {
                            it.printStackTrace()
                        })
            }
            realm.close()
        }


    }


}
