// Stand-in for io.realm.RealmResults (Realm cannot run on the JVM): the stored objects a query found,
// as they were when it ran.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> rows) {
        super(rows);
    }

    /** Deletes every found object from its Realm; true when there was any. */
    public boolean deleteAllFromRealm() {
        for (E element : this) {
            ((RealmObject) element).deleteFromRealm();
        }
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
