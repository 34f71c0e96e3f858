/*
 * Converts between a Gson JsonObject and JSON text, passing null through as null both ways.
 */
package app.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonConverter {
    public static String toJsonString(JsonObject accessData)
    {
        return accessData != null ? accessData.toString() : null;
    }

    public static JsonObject parseJson(String jsonAccessData)
    {
        // Throws if the text is not valid JSON or its top level is not an object.
        return jsonAccessData != null ? new JsonParser().parse(jsonAccessData).getAsJsonObject() : null;
    }
}
