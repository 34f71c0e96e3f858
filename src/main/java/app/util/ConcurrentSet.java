/*
 * Set whose elements are the keys of a ConcurrentHashMap, each mapped to Boolean.TRUE.
 * Single-element operations go straight to the map; bulk, iteration, stream and comparison methods
 * delegate to the map's live key-set view, so both act on the same data and iteration is weakly
 * consistent rather than failing on concurrent change. The backing map throws NullPointerException
 * for a null element.
 */
package app.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

// A thread-safe set backed by a ConcurrentHashMap and its key set view
public class ConcurrentSet<E> extends AbstractSet<E> implements Serializable {
    /**
     * Only the map is serialized; the transient view is rebuilt from it after reading.
     */
    private final Map<E, Boolean> map;
    private transient Set<E> _keySetView;

    // Add an item to the Set in a thread-safe way.
    @Override
    public boolean add(E e) {
        // put returns the previous value, so null means the element was new and the set changed.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return _keySetView.containsAll(c);
    }

    @Override
    public boolean equals(Object v) {
        return v == this || _keySetView.equals(v);
    }

    @Override
    public void forEach(Consumer<? super E> action) {
        _keySetView.forEach(action);
    }

    @Override
    public int hashCode() {
        return _keySetView.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return _keySetView.iterator();
    }

    @Override
    public Stream<E> parallelStream() {
        return _keySetView.parallelStream();
    }

    @Override
    public boolean remove(Object v) {
        return map.remove(v) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return _keySetView.removeAll(c);
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        return _keySetView.removeIf(filter);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return _keySetView.retainAll(c);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Spliterator<E> spliterator() {
        return _keySetView.spliterator();
    }

    @Override
    public Stream<E> stream() {
        return _keySetView.stream();
    }

    @Override
    public Object[] toArray() {
        return _keySetView.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return _keySetView.toArray(a);
    }

    @Override
    public String toString() {
        return _keySetView.toString();
    }

    public ConcurrentSet() {
        map = new ConcurrentHashMap<E, Boolean>();
        _keySetView = map.keySet();
    }

    /**
     * The map must be restored before the view is taken from it; otherwise every delegating method
     * would hit a null field.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _keySetView = map.keySet();
    }
}
