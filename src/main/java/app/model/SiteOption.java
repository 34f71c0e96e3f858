/*
 * Holds a selectable site option read by Gson, with separate id and siteId numbers. toString
 * returns the name, so anything that renders the option through toString shows it.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class SiteOption {
    @SerializedName("id")
    private int id;

    @SerializedName("siteId")
    private int siteId;

    @SerializedName("name")
    private String name;

    @SerializedName("isDefault")
    private boolean isDefault;

    @SerializedName("mfa")
    private boolean mfa;

    public int getId() {
        return id;
    }

    public int getSiteId() {
        return siteId;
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
