/*
 * Stand-in for Realm Java's io.realm.RealmResults: the live result of a RealmQuery. It runs its query
 * again whenever the in-memory store has changed; its iterator walks a snapshot, as Realm's does. Its
 * change listeners are called after each commit that wrote rows.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> rows;
    private int version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        synchronized (Realm.LOCK) {
            if (rows == null || version != Realm.version()) {
                rows = query.run();
                version = Realm.version();
            }
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they are now (a snapshot), so rows may be deleted meanwhile. */
    @Override
    public java.util.Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> found = new ArrayList<>(rows());
        Realm.deleteRows(found);
        return !found.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        Realm.observe(this, true);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        Realm.observe(this, false);
    }

    Class<E> modelClass() {
        return query.modelClass();
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) listener.onChange(this);
    }
}
