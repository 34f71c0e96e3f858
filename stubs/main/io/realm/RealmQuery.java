/*
 * Stand-in for Realm Java's io.realm.RealmQuery over the in-memory store of Realm: conditions on a
 * field of the model or on a dotted path through its links (a list link or a backlink matches when
 * any of its objects does), read by reflection over the model's fields and its superclasses' fields.
 * An unknown field name throws IllegalArgumentException when the condition is added, as in Realm.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<String> paths = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    Class<E> modelClass() {
        return clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest value of a numeric field, as Long or Double; null when nothing matches. */
    public Number max(String fieldName) {
        Class<?> type = field(clazz, fieldName).getType();
        Number max = null;
        for (E row : run()) {
            Number n = (Number) Realm.read(field(clazz, fieldName), row);
            if (n != null && (max == null || n.doubleValue() > max.doubleValue())) max = n;
        }
        if (max == null) return null;
        boolean decimal = type == double.class || type == float.class || type == Double.class || type == Float.class;
        return decimal ? (Number) max.doubleValue() : (Number) max.longValue();
    }

    private RealmQuery<E> condition(String path, Object value) {
        Class<?> c = clazz;
        for (String name : path.split("\\.")) c = linkedClass(field(c, name));
        paths.add(path);
        values.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        synchronized (Realm.LOCK) {
            List<E> found = new ArrayList<>();
            for (Object row : Realm.rowsOf(clazz)) {
                boolean match = true;
                for (int i = 0; i < paths.size() && match; i++) match = matches(row, paths.get(i), values.get(i));
                if (match) found.add((E) row);
            }
            return found;
        }
    }

    private static boolean matches(Object row, String path, Object expected) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) continue;
                Field f = field(o.getClass(), name);
                Object v = Realm.read(f, o);
                if (v == null && RealmResults.class.isAssignableFrom(f.getType())) v = backlinks(o, linkedClass(f));
                if (v instanceof List) next.addAll((List<?>) v);
                else next.add(v);
            }
            current = next;
        }
        for (Object v : current) {
            if (v instanceof Number && expected instanceof Number
                    ? ((Number) v).longValue() == ((Number) expected).longValue()
                    : Objects.equals(v, expected)) return true;
        }
        return false;
    }

    /** The rows of source that link to target through a field or a list. */
    private static List<Object> backlinks(Object target, Class<?> source) {
        List<Object> found = new ArrayList<>();
        for (Object row : Realm.rowsOf(source)) {
            for (Field f : Realm.fields(source)) {
                Object v = Realm.read(f, row);
                if (v == target || (v instanceof List && ((List<?>) v).stream().anyMatch(x -> x == target))) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }

    private static Field field(Class<?> c, String name) {
        for (Field f : Realm.fields(c)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + c.getSimpleName() + "'.");
    }

    /** The class a field holds, or the element class of a list or backlink field. */
    private static Class<?> linkedClass(Field f) {
        if (List.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType) {
            Object arg = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            if (arg instanceof Class) return (Class<?>) arg;
        }
        return f.getType();
    }
}
