/*
 * Defines a Realm-persisted object with one mutable name field that defaults to "A".
 */
package com.valmerio.audiotodolib.data

import io.realm.RealmObject

open class RealmCheck() : RealmObject() {
    var name: String = "A"
}
