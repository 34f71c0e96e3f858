/*
 * Stand-in for Realm Java's io.realm.RealmSchema, as a migration edits it: the in-memory realm has
 * no stored schema, so these calls change nothing (see DynamicRealm).
 */
package io.realm;

public class RealmSchema {
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }

    public boolean contains(String className) {
        return false;
    }

    public void remove(String className) {
    }
}
