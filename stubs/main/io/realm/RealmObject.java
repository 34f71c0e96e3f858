/*
 * Stand-in for Realm Java's io.realm.RealmObject: the base class of the app's models. It holds no
 * fields, so Gson reads and writes the models as plain objects.
 */
package io.realm;

public abstract class RealmObject {
    /** Deletes this stored object from the realm (in a write transaction). */
    public void deleteFromRealm() {
        Realm.deleteRows(java.util.Collections.singletonList(this));
    }
}
