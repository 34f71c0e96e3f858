/*
 * Describes one person in an approval step, parsed from JSON. The id is read but has no getter, so
 * callers see only name, role and message.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Approver implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("message")
    private String message;
    @SerializedName("role")
    private String role;

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
