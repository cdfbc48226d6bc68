/*
 * Opens a dynamic Realm for the given configuration once, on construction, refreshes it and closes
 * it immediately.
 */
package com.daldario.zongzi.realm

import io.realm.DynamicRealm
import io.realm.RealmConfiguration

class RealmCompactor(private val configuration: RealmConfiguration) {
    init {
        val realm = DynamicRealm.getInstance(configuration)
        realm?.apply {
            refresh()
            close()
        }
    }
}
