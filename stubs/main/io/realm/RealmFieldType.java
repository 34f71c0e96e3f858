/*
 * Stand-in for Realm Java's io.realm.RealmFieldType (schema field types, for migrations).
 */
package io.realm;

public enum RealmFieldType {
    INTEGER, BOOLEAN, STRING, BINARY, DATE, FLOAT, DOUBLE, OBJECT, LIST
}
