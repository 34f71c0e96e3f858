/*
 * Holds a JSON object's members as named JsonElement values in a LinkedTreeMap. add and
 * addProperty both store through put, and equals and hashCode depend only on that map, so two
 * objects with the same members compare equal.
 */
package app.json;

import app.json.internal.LinkedTreeMap;

import java.util.Map;
import java.util.Set;

public final class AccessData extends JsonElement {

    private final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<>();

    @Override
    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof AccessData) && ((AccessData) obj).members.equals(this.members));
    }

    @Override
    public int hashCode() {
        return this.members.hashCode();
    }

    public void add(String name, JsonElement member) {
        // A null member is stored as JsonNull.INSTANCE, so a Java null passed here never reaches
        // the map.
        if (member == null) {
            member = JsonNull.INSTANCE;
        }
        this.members.put(name, member);
    }

    public void addProperty(String name, String str) {
        JsonElement element;
        if (str == null) {
            element = JsonNull.INSTANCE;
        } else {
            element = new JsonPrimitive(str);
        }
        add(name, element);
    }

    public Set<Map.Entry<String, JsonElement>> entrySet() {
        return this.members.entrySet();
    }
}
