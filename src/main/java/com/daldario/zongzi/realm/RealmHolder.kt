/*
 * Holds the single Realm configuration, built on first use of the object, after which realm and
 * executeTransaction open instances from it.
 */
package com.daldario.zongzi.realm

import com.daldario.zongzi.ZongziApplication
import io.realm.Realm
import io.realm.RealmConfiguration
import timber.log.Timber

object RealmHolder {

    private val configuration: RealmConfiguration = init()

    private fun init(): RealmConfiguration {
        Realm.init(ZongziApplication.instance)
        val builder = RealmConfiguration.Builder()
        builder.name("persistence.realm")
        builder.schemaVersion(2)
        builder.modules(PersistenceMigration.PersistenceModule())
        builder.migration(PersistenceMigration())
        // Seeds the account record when the database file is first created.
        builder.initialData(AccountRealmTransaction())
        val configuration = builder.build()
        Timber.d("init")
        RealmCompactor(configuration)
        return configuration
    }

    /**
     * Returns a new instance on each read, and the caller must close it.
     */
    val realm: Realm
        get() = Realm.getInstance(configuration)

    fun <T> executeTransaction(block: Realm.() -> T?): T? {
        return Realm.getInstance(configuration).use {
            return@use it.runTransaction(block)
        }
    }

}
