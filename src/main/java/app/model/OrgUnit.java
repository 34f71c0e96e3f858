/*
 * Represents an organisational unit stored in Realm and parsed from JSON, plus two flags, selected
 * and modified, that carry no SerializedName key. Equality and hash code use only id. toString
 * returns the name, so anything that prints the object shows the name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("ALL")
public class OrgUnit extends RealmObject implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("orgId")
    private int orgId;

    @SerializedName("name")
    private String name;
    /**
     * selected and modified have no annotation; Gson would still map them by field name if such
     * keys appeared.
     */
    private boolean selected;
    private boolean modified;

    public OrgUnit() {
    }

    public OrgUnit(int orgId, int id, String name) {
        this.orgId = orgId;
        this.id = id;
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * This two-argument form leaves orgId at 0.
     */
    public OrgUnit(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgUnit orgUnit = (OrgUnit) o;
        // Only id is compared, so units built as (1, "A") and (1, "B") are equal and hash alike.
        return id == orgUnit.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Returns null when no name was set, for example after the no-argument constructor.
        return name;
    }
}
