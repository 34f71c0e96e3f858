/*
 * Keeps three per-thread count tables, one each for g1_2, x0_2 and a1_2 keys, plus an autoUpdate
 * flag fixed at construction. Every instance compares equal to every other instance, so hashCode
 * returns one constant to keep the equals/hashCode contract.
 */
package app.melvitro;

import io.reactivex.BackpressureStrategy;
import io.realm.a1_2;
import io.realm.g1_2;
import io.realm.x0_2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Per-thread reference counts for Realm objects, results and lists.
 */
public class ThreadLocalMelviTro implements MelviTro {
    private static final BackpressureStrategy strategy = BackpressureStrategy.LATEST;
    private final boolean autoUpdate;
    /**
     * initialValue runs on a thread's first get(), so each thread gets its own empty RefCounts and
     * no two threads ever share a count table.
     */
    private ThreadLocal<RefCounts<g1_2>> realmObjects = new ThreadLocal<RefCounts<g1_2>>() {
        @Override
        protected RefCounts<g1_2> initialValue() {
            return new RefCounts<>();
        }
    };

    private ThreadLocal<RefCounts<x0_2>> realmResults = new ThreadLocal<RefCounts<x0_2>>() {
        @Override
        protected RefCounts<x0_2> initialValue() {
            return new RefCounts<>();
        }
    };

    private ThreadLocal<RefCounts<a1_2>> realmLists = new ThreadLocal<RefCounts<a1_2>>() {
        @Override
        protected RefCounts<a1_2> initialValue() {
            return new RefCounts<>();
        }
    };


    public ThreadLocalMelviTro(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThreadLocalMelviTro;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    private static class RefCounts<K> {
        /**
         * IdentityHashMap compares keys with ==, so two distinct objects that are equals() still
         * keep separate counts.
         */
        private final Map<K, Integer> counts = new IdentityHashMap<>();
    }
}
