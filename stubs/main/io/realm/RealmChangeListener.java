// Stand-in for io.realm.RealmChangeListener (Realm cannot run on the JVM): told after a commit that
// changed the object it listens to.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
