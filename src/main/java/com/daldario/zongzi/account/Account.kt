/*
 * Realm row holding the signed-in user's tokens. The Token constructor copies four of its fields
 * across but never sets accountId. Every account built this way therefore shares primary key 0,
 * and saving one replaces the stored row.
 */
package com.daldario.zongzi.account

import com.daldario.zongzi.data.model.Token
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Account information that saving in local storage.
 *
 */
open class Account : RealmObject {
    @PrimaryKey
    var accountId: Int = 0

    var userId: String? = null

    var accessToken: String? = null

    var refreshToken: String? = null

    var tokenType: String? = null

    /**
     * Realm requires a no-argument constructor to instantiate rows.
     */
    constructor()

    constructor(token: Token) : this() {
        userId = token.identification
        accessToken = token.token
        refreshToken = token.uid
        tokenType = token.status
    }

    companion object
}
