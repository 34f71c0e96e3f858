package com.pelnetro.locationsdk.storage;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stored location fix waiting for upload, a row of renvinia_location_result_data. id and sub
 * stay out of the uploaded JSON; the other fields are sent.
 */
@Entity(tableName = "renvinia_location_result_data")
public class RenviniaLocationResultData {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;

    @ColumnInfo(name = "sub")
    private String sub;

    @Expose
    @SerializedName("orgUserId")
    @ColumnInfo(name = "org_user_id")
    private int orgUserId;

    @Expose
    @SerializedName("latitude")
    @ColumnInfo(name = "latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    @ColumnInfo(name = "longitude")
    private double longitude;

    @Expose
    @SerializedName("mocked")
    @ColumnInfo(name = "mocked")
    private boolean mocked;

    @Expose
    @SerializedName("customParameter")
    @ColumnInfo(name = "custom_parameter")
    private String customParameter;

    @Expose
    @SerializedName("accessTime")
    @ColumnInfo(name = "access_time")
    private long accessTime;

    @Expose
    @SerializedName("requestId")
    @ColumnInfo(name = "request_id")
    private String requestId;

    public RenviniaLocationResultData(String sub, int orgUserId, double longitude, boolean mocked,
                                      long accessTime, String customParameter, double latitude,
                                      String requestId) {
        this.sub = sub;
        this.orgUserId = orgUserId;
        this.longitude = longitude;
        this.mocked = mocked;
        this.accessTime = accessTime;
        this.customParameter = customParameter;
        this.latitude = latitude;
        this.requestId = requestId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSub() {
        return sub;
    }

    public int getOrgUserId() {
        return orgUserId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isMocked() {
        return mocked;
    }

    public String getCustomParameter() {
        return customParameter;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public String getRequestId() {
        return requestId;
    }
}
