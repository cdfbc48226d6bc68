/*
 * Defines the Realm module listing the four persisted classes and the migration step: upgrading
 * from schema version 1 deletes every stored Account and recreates a single one with primary key
 * 0.
 */
package com.daldario.zongzi.realm

import com.daldario.zongzi.account.Account
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.annotations.RealmModule

class PersistenceMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Any other old version passes through without changes.
        if (oldVersion == 1L) {
            migrateAccount(realm)
        }
    }

    @RealmModule(classes = [
        Account::class,
        Project::class,
        Timeline::class,
        Asset::class
    ])
    class PersistenceModule

    companion object

    private fun migrateAccount(realm: DynamicRealm) {
        realm.where("Account").findAll().deleteAllFromRealm()

        realm.createObject("Account", 0)
    }
}
