/*
 * Caches compiled regex Patterns by their source text and evicts the least recently used entry
 * once more than maxSize are held.
 */
package app.regex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternCache {

  private LruMap<String, Pattern> cache;

  public PatternCache(int maxSize) {
    cache = new LruMap<>(maxSize);
  }

  public Pattern getPattern(String key) {
      // Lookup and insert lock separately, so two threads missing at once may each compile; the
      // later put replaces an equal Pattern. A bad pattern throws PatternSyntaxException and is
      // not cached.
      Pattern value = cache.getValue(key);
      if (value == null) {
         value = Pattern.compile(key);
         cache.putValue(key, value);
      }
      return value;
  }

  private static class LruMap<K, V> {

    private int maxSize;
    private LinkedHashMap<K, V> map;

    public LruMap(final int maxSize) {
      this.maxSize = maxSize;
      // Access order makes each get move its entry to the end, so the eldest entry is the least
      // recently used.
      map = new LinkedHashMap<K, V>((maxSize * 4 / 3) + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
          return (size() > LruMap.this.maxSize);
        }
      };
    }

    public synchronized V getValue(K key) {
       return map.get(key);
    }

    public synchronized void putValue(K key, V value) {
      map.put(key, value);
    }
  }
}
