/*
 * Base for converters between a Java type and a JSON stream. Subclasses implement read and write,
 * nullSafe wraps them with JSON-null handling, and toJsonTree runs write against a JsonTreeWriter
 * to get a tree instead of text.
 */
package app.json;

import app.json.bind.JsonTreeWriter;
import app.json.stream.JsonReader;
import app.json.stream.JsonToken;
import app.json.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
    public abstract T read(JsonReader reader) throws IOException;

    public abstract void write(JsonWriter writer, T t) throws IOException;

    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter writer, T t) throws IOException {
                if (t == null) {
                    writer.nullValue();
                } else {
                    TypeAdapter.this.write(writer, t);
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                // The null token is consumed before returning null, so the reader is left at the
                // next value.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
        };
    }

    public final JsonElement toJsonTree(T t) {
        try {
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            write(treeWriter, t);
            return treeWriter.get();
        } catch (IOException e) {
            throw new JsonIOException((Throwable) e);
        }
    }
}
