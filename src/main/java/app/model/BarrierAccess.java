package app.model;

import io.realm.RealmObject;
import serialization.ConfigField;

/**
 * Details of one barrier access, stored through Realm and held in PendingEvent.data.
 */
public class BarrierAccess extends RealmObject {
    /**
     * This is Integer, so barrierId can be null. Unboxing null into an int throws.
     */
    @ConfigField("barrierId")
    private Integer barrierId;
    @ConfigField("method")
    private String method;
    /**
     * Coordinates are kept as strings. Nothing here parses them.
     */
    @ConfigField("latitude")
    private String latitude;
    @ConfigField("longitude")
    private String longitude;
    @ConfigField("deviceFwV")
    private String deviceFwV;
    @ConfigField("direction")
    private String direction;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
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
