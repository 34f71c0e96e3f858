/*
 * Stand-in for Realm Java's io.realm.RealmMigration. The in-memory realm never holds an older
 * schema, so it never calls a migration.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
