/*
 * Records one barrier access as a Realm object that also maps to JSON: the barrier id, the access
 * method, the location as latitude and longitude strings, a device firmware string and the
 * direction. It has plain getters and setters with no checks.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

public class BarrierAccess extends RealmObject {
    /**
     * An Integer rather than an int, so the barrier id can stay null.
     */
    @SerializedName("barrierId")
    private Integer barrierId;
    @SerializedName("method")
    private String method;
    /**
     * Coordinates are kept as unparsed text.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("deviceFwV")
    private String deviceFwV;
    @SerializedName("direction")
    private String direction;

    public BarrierAccess() {
        super();
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setBarrierId(Integer barrierId) {
        this.barrierId = barrierId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDeviceFwV(String deviceFwV) {
        this.deviceFwV = deviceFwV;
    }

    public String getDeviceFwV() {
        return deviceFwV;
    }

    public String getMethod() {
        return method;
    }

    public Integer getBarrierId() {
        return barrierId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
