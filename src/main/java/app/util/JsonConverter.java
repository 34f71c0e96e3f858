package app.util;

import app.json.AccessData;
import json.JsonTextParser;

public class JsonConverter {
    /**
     * Null input gives null output in both directions.
     */
    public static String toJsonString(AccessData accessData)
    {
        return accessData != null ? accessData.toString() : null;
    }

    public static AccessData parseJson(String jsonAccessData)
    {
        return jsonAccessData != null ? JsonTextParser.parse(jsonAccessData).asObject() : null;
    }
}
