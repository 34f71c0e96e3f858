/*
 * A Serializable id and name pair from JSON. toString returns the name, which stays null until it
 * is set.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdName implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
