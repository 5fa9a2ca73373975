package com.valmerio.audiotodolib.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 *  Record model and realm object for storage
 */
open class Record(
        @PrimaryKey var name: String = "",
        var isFromQuickRecord: Boolean = false,
        var isMarked: Boolean = false) : RealmObject() {
    /**
     * Synced with phone flag
     */
    var isSyncedWithPhone = false

    /**
     * Listened flag
     */
    var isListened = false

}
