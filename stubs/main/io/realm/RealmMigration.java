// Stand-in for io.realm.RealmMigration (Realm cannot run on the JVM): runs when a stored file has an
// older schema version than its configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
