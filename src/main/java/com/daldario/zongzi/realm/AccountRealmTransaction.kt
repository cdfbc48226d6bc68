/*
 * Realm transaction that delegates to AccountManager.CreateAccountTransaction and serves as the
 * database's initial-data step.
 */
package com.daldario.zongzi.realm

import com.daldario.zongzi.account.AccountManager
import io.realm.Realm

class AccountRealmTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        AccountManager.CreateAccountTransaction.execute(realm)
    }
}
