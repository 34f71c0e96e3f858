/*
 * A plain id and name pair from JSON; it is not Realm-persisted and not Serializable.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class NamedRef {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
