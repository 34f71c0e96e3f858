/*
 * Stand-in for Realm Java's io.realm.DynamicRealm, the realm a migration edits. The in-memory realm
 * runs no migration (see RealmMigration), so none is made; the schema types only carry the calls.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
