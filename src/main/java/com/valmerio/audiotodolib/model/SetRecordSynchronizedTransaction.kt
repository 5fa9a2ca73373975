/*
 * Realm transaction that sets isSyncedWithPhone on the record with the given name and saves it
 * with insertOrUpdate. A missing record is logged through the given context instead of failing the
 * transaction.
 */
package com.valmerio.audiotodolib.model

import android.content.Context

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record

import io.realm.Realm

internal class SetRecordSynchronizedTransaction(private val fileName: String, private val context: Context) : Realm.Transaction {
    override fun execute(it: Realm) {
        val rec = it.where(Record::class.java)
                .equalTo("name", fileName)
                .findFirst()

        if (rec != null) {
            rec.isSyncedWithPhone = true
            it.insertOrUpdate(rec)
            Utils.log("setRecordSynchronized  " + fileName + " SAVED")
        } else {
            Utils.loge(context, "setRecordSynchronized: rec = null")
        }
    }
}
