/*
 * Callback contract that turns a value of type T into a JsonElement.
 */
package app.json;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T t, Type type, JsonSerializationContext jsonSerializationContext);
}
