// Stand-in for io.realm.RealmModel (Realm cannot run on the JVM): the type of every stored class.
package io.realm;

public interface RealmModel {
}
