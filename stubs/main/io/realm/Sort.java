// Stand-in for io.realm.Sort (Realm cannot run on the JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
