/*
 * Stand-in for Realm Java's io.realm.DynamicRealmObject, the row a migration's transform is given:
 * named values in a map. The in-memory realm runs no migration (see DynamicRealm).
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {
    private final Map<String, Object> values = new HashMap<>();

    public boolean hasField(String fieldName) {
        return values.containsKey(fieldName);
    }

    public String getString(String fieldName) {
        return (String) values.get(fieldName);
    }

    public void setString(String fieldName, String value) {
        values.put(fieldName, value);
    }

    public boolean getBoolean(String fieldName) {
        return Boolean.TRUE.equals(values.get(fieldName));
    }

    public void setBoolean(String fieldName, boolean value) {
        values.put(fieldName, value);
    }
}
