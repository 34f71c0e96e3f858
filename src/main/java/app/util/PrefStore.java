/*
 * Key-value storage for strings and longs, with a default passed to each getter, plus clear.
 */
package app.util;

public interface PrefStore {
  void putString(String key, String value);

  void putLong(String key, long value);

  void clear();

  String getString(String key, String default_value);

  long getLong(String key, long default_value);
}
