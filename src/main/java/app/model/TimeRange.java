/*
 * Persists in Realm a from and to time pair as strings; it serves as AccessPolicy's hour ranges
 * and has no accessors.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

@SuppressWarnings("ALL")
public class TimeRange extends RealmObject {
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;
}
