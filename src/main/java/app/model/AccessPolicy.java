/*
 * Describes an access policy that Gson fills from JSON and Realm stores. It holds the barrier, the
 * validity strings, use counts, allowed week days, TimeRange hour slots, unlock settings and an
 * expiry date. Only the barrier and the single-unit attendance flag have getters. Every other
 * field is kept only for parsing and storage.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Date;

public class AccessPolicy extends RealmObject {
    @SerializedName("organisations")
    private RealmResults<UserAccount> organisations = null;
    /**
     * Takes either the access_barrier or the accessBarrier key from JSON, so both spellings fill
     * this one field.
     */
    @SerializedName(value = "access_barrier", alternate = "accessBarrier")
    private Barrier accessBarrier;
    @SerializedName("validFrom")
    private String validFrom;
    @SerializedName("validUntil")
    private String validUntil;
    @SerializedName("maxUses")
    private int maxUses;
    @SerializedName("noOfUses")
    private int noOfUses;
    @SerializedName("weekDays")
    private RealmList<String> weekDays;
    @SerializedName("hoursOfDay")
    private RealmList<TimeRange> hoursOfDay;
    @SerializedName("unlockSettings")
    private BarrierSettings unlockSettings;
    @SerializedName("singleUnitAttendance")
    private boolean singleUnitAttendance;
    @SerializedName("accessExpiresAt")
    private Date accessExpiresAt;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public AccessPolicy() {
    }

    public Barrier getAccessBarrier() {
        return accessBarrier;
    }

    public boolean isSingleUnitAttendance() {
        return singleUnitAttendance;
    }


}
