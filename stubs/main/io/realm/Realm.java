/*
 * Stand-in for Realm Java's io.realm.Realm (its native library and bytecode enhancer can't run here).
 * One in-memory store for the whole process, shared by every instance, like the default realm:
 * - Rows are kept per model class. copyToRealm stores a copy of the object it is given and returns
 *   it; queries return those stored objects themselves, so what a transaction sets on them is seen
 *   by every reader, as with Realm's managed objects. Linked objects (fields and lists) become rows
 *   of their own class too. A RealmResults field is a backlink: it is left null and computed by
 *   queries that follow it.
 * - The models declare no @PrimaryKey. copyToRealmOrUpdate takes as key the first int, long or
 *   String field named "id" or ending in "Id" (UserAccount.orgId, DoorState.accessPointId,
 *   DailyStatus.organisationId, TermEntry.termId, User.id...) and updates in place the stored row of
 *   the same class with an equal key, as Realm updates a managed object, so whoever holds that row
 *   sees the new values; for a class without such a field, or no equal key, the row is added. An
 *   object that is already stored stays itself; its new links are stored.
 * - One write transaction at a time for the process. cancelTransaction gives each class back the rows
 *   it held at beginTransaction (values set in place on stored objects, by setters or by
 *   copyToRealmOrUpdate, stay). Writes outside a
 *   transaction throw IllegalStateException, as in Realm.
 * - After a commit that wrote rows, the change listeners of the RealmResults over the classes it
 *   wrote (stored, linked or deleted rows) are called on the committing thread.
 * - Nothing is written to disk, so the configuration's migration never runs.
 * - close only marks this instance closed (isClosed); the shared store stays.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm implements java.io.Closeable {
    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> rows = new LinkedHashMap<>();
    private static final List<RealmResults<?>> observed = new ArrayList<>();
    private static Map<Class<?>, List<Object>> atBegin;
    private static final Set<Class<?>> written = new java.util.HashSet<>();
    private static int version;
    private static RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder().build();
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public RealmConfiguration getConfiguration() {
        return defaultConfiguration;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void beginTransaction() {
        synchronized (LOCK) {
            if (atBegin != null) throw new IllegalStateException("The Realm is already in a write transaction.");
            atBegin = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : rows.entrySet()) atBegin.put(e.getKey(), new ArrayList<>(e.getValue()));
            written.clear();
        }
    }

    public void commitTransaction() {
        List<RealmResults<?>> toNotify;
        synchronized (LOCK) {
            checkInTransaction();
            atBegin = null;
            version++;
            toNotify = new ArrayList<>();
            for (RealmResults<?> results : observed) if (written.contains(results.modelClass())) toNotify.add(results);
        }
        // as Realm does, listeners hear of the commit from the thread's looper, after the commit
        Runnable notify = () -> {
            for (RealmResults<?> results : toNotify) results.notifyListeners();
        };
        if (android.os.Looper.myLooper() != null) {
            new android.os.Handler(android.os.Looper.myLooper()).post(notify);
        } else {
            notify.run();
        }
    }

    public void cancelTransaction() {
        synchronized (LOCK) {
            checkInTransaction();
            rows.clear();
            rows.putAll(atBegin);
            atBegin = null;
            version++;
        }
    }

    public boolean isInTransaction() {
        synchronized (LOCK) {
            return atBegin != null;
        }
    }

    public <E> E copyToRealm(E object) {
        synchronized (LOCK) {
            checkInTransaction();
            return store(object, false);
        }
    }

    public <E> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            checkInTransaction();
            return store(object, true);
        }
    }

    /** A deep copy, detached from the realm. */
    public <E> E copyFromRealm(E object) {
        synchronized (LOCK) {
            return copy(object, false, new IdentityHashMap<>());
        }
    }

    public void delete(Class<?> clazz) {
        synchronized (LOCK) {
            checkInTransaction();
            rows.remove(clazz);
            changed(clazz);
        }
    }

    public void deleteAll() {
        synchronized (LOCK) {
            checkInTransaction();
            written.addAll(rows.keySet());
            rows.clear();
            changed();
        }
    }

    // ---- the store, used by RealmQuery, RealmResults and RealmConfiguration ----

    static Set<Class<?>> storedClasses() {
        synchronized (LOCK) {
            return new LinkedHashSet<>(rows.keySet());
        }
    }

    static List<Object> rowsOf(Class<?> clazz) {
        List<Object> list = rows.get(clazz);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static int version() {
        return version;
    }

    static void deleteRows(List<?> objects) {
        synchronized (LOCK) {
            checkInTransaction();
            for (Object o : objects) {
                List<Object> list = rows.get(o.getClass());
                if (list != null) list.removeIf(r -> r == o);
                written.add(o.getClass());
            }
            changed();
        }
    }

    static void observe(RealmResults<?> results, boolean on) {
        synchronized (LOCK) {
            observed.removeIf(r -> r == results);
            if (on) observed.add(results);
        }
    }

    private static void checkInTransaction() {
        if (atBegin == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    private static void changed(Class<?>... classes) {
        written.addAll(java.util.Arrays.asList(classes));
        version++;
    }

    private static boolean isRow(Object o) {
        List<Object> list = rows.get(o.getClass());
        return list != null && list.stream().anyMatch(r -> r == o);
    }

    @SuppressWarnings("unchecked")
    private static <E> E store(E object, boolean update) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        Map<Object, Object> done = new IdentityHashMap<>();
        if (update && !isRow(object)) {
            Field key = keyField(object.getClass());
            List<Object> list = rows.get(object.getClass());
            if (key != null && list != null) {
                Object value = read(key, object);
                Object row = list.stream().filter(r -> Objects.equals(read(key, r), value)).findFirst().orElse(null);
                if (row != null) {
                    list.removeIf(r -> r != row && Objects.equals(read(key, r), value));
                    done.put(object, row);
                    try {
                        for (Field f : fields(object.getClass())) f.set(row, copy(f.get(object), true, done));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    changed(object.getClass());
                    return (E) row;
                }
            }
        }
        E stored = copy(object, true, done);
        changed(object.getClass());
        return stored;
    }

    private static Field keyField(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            Class<?> t = f.getType();
            boolean keyType = t == int.class || t == Integer.class || t == long.class || t == Long.class || t == String.class;
            if (keyType && (f.getName().equals("id") || f.getName().endsWith("Id"))) return f;
        }
        return null;
    }

    /**
     * Copies a model graph. With manage, each copied model becomes a row of its class and a model
     * that is already a row is kept (its links are stored); without, every model is copied.
     */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E value, boolean manage, Map<Object, Object> done) {
        if (value == null || value instanceof RealmResults) return null;
        if (!(value instanceof RealmObject) && !(value instanceof List)) return value;
        Object seen = done.get(value);
        if (seen != null) return (E) seen;
        try {
            if (value instanceof List) {
                List<Object> out = value instanceof RealmList ? new RealmList<>() : new ArrayList<>();
                done.put(value, out);
                for (Object item : (List<Object>) value) out.add(copy(item, manage, done));
                return (E) out;
            }
            boolean keep = manage && isRow(value);
            Object out = keep ? value : newInstance(value.getClass());
            done.put(value, out);
            for (Field f : fields(value.getClass())) f.set(out, copy(f.get(value), manage, done));
            if (manage && !keep) rows.computeIfAbsent(value.getClass(), c -> new ArrayList<>()).add(out);
            if (manage) written.add(value.getClass());
            return (E) out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + value.getClass().getName(), e);
        }
    }

    private static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** The instance fields of a model class and its superclasses, made accessible. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
