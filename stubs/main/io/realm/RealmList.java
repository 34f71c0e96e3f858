/*
 * Stand-in for Realm Java's io.realm.RealmList: a plain java.util.List (ArrayList) that Gson can
 * create and fill. A list held by a stored object is that object's list of links.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }
}
