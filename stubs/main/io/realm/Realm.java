// Stand-in for io.realm.Realm (Realm cannot run on the JVM): a handle on the store of a configuration
// (RealmStore). Every instance of one configuration shares that store's objects, so an instance
// never needs refreshing and close() has nothing to free.
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.util.IdentityHashMap;

public class Realm implements Closeable {
    final RealmStore store;

    Realm(RealmStore store) {
        this.store = store;
    }

    /** Keeps the context whose files folder holds the stores' files. */
    public static void init(Context context) {
        RealmStore.context = context;
    }

    /** Reads the store's file on first use, and runs the initial data or the migration if due. */
    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.of(configuration);
        store.prepare();
        return new Realm(store);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, store.rows(clazz.getSimpleName()));
    }

    /**
     * Stores a copy of the object and of the objects it links to; returns the stored copy. Where a
     * primary key is stored already, that object is updated (Realm refuses it): the app's attach
     * actions store the same object again on each change.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return store.copyIn(object);
    }

    /** As copyToRealm: an object whose primary key is stored already is updated in place. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyIn(object);
    }

    /** Returns an unmanaged deep copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        return store.copyOut(object, new IdentityHashMap<>());
    }

    /** Runs the transaction, then writes the store's file; on an exception the changes are undone. */
    public void executeTransaction(Transaction transaction) {
        store.write(() -> transaction.execute(this));
    }

    /** Runs the transaction on a background thread; listeners are told on their own threads. */
    public void executeTransactionAsync(Transaction transaction) {
        RealmStore.ASYNC.execute(() -> new Realm(store).executeTransaction(transaction));
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
