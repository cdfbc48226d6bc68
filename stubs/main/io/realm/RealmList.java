// Stand-in for io.realm.RealmList (Realm cannot run on the JVM): a list field of a stored class.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    /** Deletes every element from its Realm and empties the list. */
    public void deleteAllFromRealm() {
        for (E element : new ArrayList<>(this)) {
            ((RealmObject) element).deleteFromRealm();
        }
        clear();
    }
}
