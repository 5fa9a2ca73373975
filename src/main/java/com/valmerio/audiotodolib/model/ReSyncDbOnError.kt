/*
 * Realm async-transaction error handler that only prints the stack trace.
 */
package com.valmerio.audiotodolib.model

import io.realm.Realm

internal object ReSyncDbOnError : Realm.Transaction.OnError {
    override fun onError(it: Throwable) {
        it.printStackTrace()
    }
}
