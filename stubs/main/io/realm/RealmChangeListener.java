/*
 * Stand-in for Realm Java's io.realm.RealmChangeListener: told after a commit that changed the realm.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
