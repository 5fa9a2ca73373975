/*
 * Realm transaction that replaces all Record rows with one row per file whose name contains "wav".
 * Each row is named by the file name minus its last four characters, as reSyncDbWithoutMigrate
 * does.
 */
package com.valmerio.audiotodolib.model

import com.valmerio.audiotodolib.data.Record

import io.realm.Realm

import java.io.File

internal class ReSyncDbTransaction(private val listOfFiles: Array<File>) : Realm.Transaction {
    override fun execute(it: Realm) {
        it.where(Record::class.java).findAll().deleteAllFromRealm()
        listOfFiles.asSequence()
                .filter { it.name.contains("wav") }
                .forEach { fileName ->
                    it.insertOrUpdate(Record(fileName.name.substring(0, fileName.name.length - 4)))
                }
    }
}
