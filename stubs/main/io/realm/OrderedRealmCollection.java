/*
 * Stand-in for Realm Java's io.realm.OrderedRealmCollection: the ordered collections of the store
 * (RealmResults, RealmList), read as a java.util.List.
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
