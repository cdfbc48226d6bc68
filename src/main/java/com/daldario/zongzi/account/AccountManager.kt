/*
 * Holds the current account in two forms: a live Realm object and a detached copy, which the token
 * getters read. initialize must run first. It loads the first stored account, keeps a copy, and
 * listens for commits to refresh that copy. loadAccount returns the stored account if it has an
 * access token. Otherwise it requests an anonymous token, maps it to an Account and saves it on
 * the main thread. saveAccount replaces the copy at once and writes to Realm asynchronously.
 */
package com.daldario.zongzi.account

import androidx.annotation.Keep
import com.daldario.zongzi.api.service.AccountService
import com.daldario.zongzi.data.model.Token
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.rx.background
import com.daldario.zongzi.util.md5String
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import io.realm.RealmChangeListener

object AccountManager {
    @Keep
    private var managedAccount: Account? = null

    private var unmanagedAccount: Account? = null

    /**
     * Realm instances are bound to the thread that opened them, so queries and listeners here must
     * run on that thread.
     */
    private val realm: Realm = RealmHolder.realm

    fun initialize(): Single<Account> {
        // findFirst gives null when nothing is stored; the listener below is then skipped.
        val account = realm.where(Account::class.java).findFirst()
        unmanagedAccount = realm.copyFromRealm(account)

        managedAccount = account

        account?.addChangeListener(AccountCommitCallback)

        return loadAccount()
    }

    private fun loadAccount(): Single<Account> {
        // if there is token in the local, using local token.
        if (getAccessToken().isNotEmpty()) {
            return Single.just(unmanagedAccount)
        }

        // create anonymous token when there is no token in the local storage.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val sign = "Bread:$timestamp".md5String()
        val anonymousToken = AccountService.createAnonymousToken(sign, timestamp)
        // observeOn moves the save onto the main thread before doOnSuccess runs.
        return anonymousToken.background()
                .map(TokenToAccountMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(AccountSaveConsumer)
    }

    fun saveAccount(account: Account) {
        // The commit is asynchronous; the token getters answer with the new account at once, so
        // the requests that follow the sign-in carry its token.
        unmanagedAccount = account
        realm.executeTransactionAsync(AccountCopyTransaction(account))
    }

    /**
     * Both token getters return an empty string when there is no account or no token.
     */
    fun getAccessToken(): String = unmanagedAccount?.accessToken ?: ""

    fun getRefreshToken(): String = unmanagedAccount?.refreshToken ?: ""

    fun getAuthorization(): String {
        // The header value is the access token prefixed with "Butter ", or empty without a token.
        return unmanagedAccount?.accessToken?.let { "Butter $it" } ?: ""
    }

    object CreateAccountTransaction : Realm.Transaction {
        override fun execute(realm: Realm?) {
            val account = Account()
            realm?.copyToRealmOrUpdate(account)
        }
    }

    private object TokenToAccountMapper : Function<Token, Account> {

        override fun apply(token: Token): Account {
            return Account(token)
        }
    }

    private object AccountSaveConsumer : Consumer<Account> {

        override fun accept(account: Account) {
            saveAccount(account)
        }
    }

    /**
     * This fires after a commit reaches this thread and re-copies the row, so the getters stay
     * detached from Realm.
     */
    private object AccountCommitCallback : RealmChangeListener<Account> {
        override fun onChange(account: Account) {
            unmanagedAccount = realm.copyFromRealm(account)
        }
    }

    private class AccountCopyTransaction(private val account: Account)
        : Realm.Transaction {
        override fun execute(realm: Realm) {
            // This inserts a new row or replaces the one with the same primary key.
            realm.copyToRealmOrUpdate(account)
        }
    }
}
