/*
 * Two named choices, DEFAULT and STRING, each with an empty constant body.
 */
package app.json;

public enum LongSerializationPolicy {
    DEFAULT {
    },
    STRING {
    }
}
