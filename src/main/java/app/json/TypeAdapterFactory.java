/*
 * Lets a JsonMapper obtain a TypeAdapter for a given TypeToken.
 */
package app.json;

import app.json.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(JsonMapper jsonMapper, TypeToken<T> typeToken);
}
