/*
 * Runs a block in a Realm transaction and returns its result; a null Realm yields null.
 */
package com.daldario.zongzi.realm

import io.realm.Realm

fun <T> Realm?.runTransaction(transaction: Realm.() -> T?): T? {
    var value: T? = null
    this?.executeTransaction(Realm.Transaction {
        value = transaction(it)
    })
    return value
}
