// Stand-in for io.realm.RealmObject (Realm cannot run on the JVM): the base of stored classes. An
// object is managed when it is the one a store keeps (see RealmStore); copies made with new are not.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;

    public final boolean isManaged() {
        return store != null;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm.");
        }
        store.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can have change listeners.");
        }
        store.addListener(this, listener);
    }
}
