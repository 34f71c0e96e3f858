/*
 * A Realm-stored event with a request UUID, organisation id, type string, delayed and auto-time
 * flags, the access time and a nested BarrierAccess payload. Setters build it and getters read it
 * back, and the Gson keys match the field names.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PendingEvent extends RealmObject {
    @SerializedName("requestUuid")
    private String requestUuid;
    @SerializedName("organisationId")
    private int organisationId;
    @SerializedName("type")
    private String type;
    @SerializedName("delayed")
    private boolean delayed;
    @SerializedName("data")
    private BarrierAccess data;
    /**
     * A Date here, whereas AccessLog keeps its accessedAt as epoch-seconds text.
     */
    @SerializedName("accessedAt")
    private Date accessedAt;
    /**
     * A plain flag with a setter and a getter; nothing in this class reads or changes the clock.
     */
    @SerializedName("autoTimeSet")
    private boolean autoTimeSet;

    public boolean isAutoTimeSet() {
        return autoTimeSet;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public BarrierAccess getData() {
        return data;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public Date getAccessedAt() {
        return accessedAt;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public String getType() {
        return type;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public void setData(BarrierAccess data) {
        this.data = data;
    }

    public void setAccessedAt(Date accessedAt) {
        this.accessedAt = accessedAt;
    }

    public void setAutoTimeSet(boolean autoTimeSet) {
        this.autoTimeSet = autoTimeSet;
    }
}
