// Stand-in for io.realm.DynamicRealm (Realm cannot run on the JVM): the store of a configuration
// reached by class names, as migrations use it.
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(RealmStore.of(configuration));
    }

    public RealmQuery<RealmModel> where(String className) {
        return new RealmQuery<>(store.modelClass(className), store.rows(className));
    }

    /** Stores a new object of the class whose primary key is the given value. */
    public RealmModel createObject(String className, Object primaryKeyValue) {
        return store.create(className, primaryKeyValue);
    }

    /** Instances share the store's live objects, so there is nothing to refresh. */
    public void refresh() {
    }

    @Override
    public void close() {
    }
}
