/*
 * Turns JSON text into a JsonElement tree. parse(String) wraps the text in a StringReader,
 * parse(Reader) builds a JsonReader and calls read, and read delegates to Streams.parse. Low-level
 * failures are converted into the JsonParseException family, so callers handle one kind of
 * unchecked exception.
 */
package app.json;

import app.json.internal.Streams;
import app.json.stream.JsonReader;
import app.json.stream.JsonToken;
import app.json.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public final class JsonParser {
    public static JsonElement read(JsonReader jsonReader) {
        boolean lenient = jsonReader.isLenient();
        // Parsing is forced lenient while it runs, and the caller's setting is restored in finally
        // even when parsing throws.
        jsonReader.setLenient(true);
        try {
            return Streams.parse(jsonReader);
        } catch (StackOverflowError e) {
            throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e);
        } catch (OutOfMemoryError e2) {
            throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e2);
        } finally {
            jsonReader.setLenient(lenient);
        }
    }

    public static JsonElement parse(Reader reader) {
        try {
            JsonReader jsonReader = new JsonReader(reader);
            JsonElement read = read(jsonReader);
            // A JsonNull result skips the trailing check; otherwise any token left after the first
            // value, as in "1 2", is rejected.
            if (!read.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonSyntaxException("Did not consume the entire document.");
            }
            return read;
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException((Throwable) e);
        } catch (IOException e2) {
            throw new JsonIOException((Throwable) e2);
        } catch (NumberFormatException e3) {
            throw new JsonSyntaxException((Throwable) e3);
        }
    }

    public static JsonElement parse(String str) {
        return parse((Reader) new StringReader(str));
    }
}
