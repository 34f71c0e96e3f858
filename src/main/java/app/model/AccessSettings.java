/*
 * Access options kept as a Realm object and filled from JSON by Gson: the enabled access methods,
 * card type and mode, and a click-to-access range stored as a string. Several fields can be
 * reached under two names. The has... getters call the is... getters, and the set...Value setters
 * call the plain setters, so either form reads or writes the same field.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

public class AccessSettings extends RealmObject {
    /**
     * Kept as raw text; nothing in this class parses it.
     */
    @SerializedName("clickToAccessRange")
    private String clickToAccessRange;
    @SerializedName("remoteAccess")
    private boolean remoteAccess;
    @SerializedName("proximityAccess")
    private boolean proximityAccess;
    @SerializedName("card")
    private boolean card;
    @SerializedName("mobile")
    private boolean mobile;
    @SerializedName("tapToAccess")
    private boolean tapToAccess;
    @SerializedName("deviceLock")
    private boolean deviceLock;
    @SerializedName("fingerprint")
    private boolean fingerprint;
    /**
     * cardType and cardMode are free-form strings with setters, and nothing here checks their
     * values.
     */
    @SerializedName("cardType")
    private String cardType;
    @SerializedName("cardMode")
    private String cardMode;

    public String getClickToAccessRangeValue() {
        return getClickToAccessRange();
    }

    public void setCardMode(String cardMode) {
        this.cardMode = cardMode;
    }

    /**
     * hasDeviceLock, hasMobile, hasRemoteAccess and hasTapToAccess add no logic of their own, so
     * any change to the matching is... getter changes them too.
     */
    public boolean hasDeviceLock() {
        return isDeviceLock();
    }

    public boolean hasMobile() {
        return isMobile();
    }

    public boolean isDeviceLock() {
        return deviceLock;
    }

    public boolean hasRemoteAccess() {
        return isRemoteAccess();
    }

    public String getCardMode() {
        return cardMode;
    }

    public void setClickToAccessRange(String clickToAccessRange) {
        this.clickToAccessRange = clickToAccessRange;
    }

    /**
     * The set...Value methods forward to the plain setters, so any check added to a plain setter
     * applies to both forms.
     */
    public void setClickToAccessRangeValue(String clickToAccessRange) {
        setClickToAccessRange(clickToAccessRange);
    }

    public void setDeviceLockValue(boolean deviceLock) {
        setDeviceLock(deviceLock);
    }

    public void setMobileValue(boolean mobile) {
        setMobile(mobile);
    }

    public void setRemoteAccessValue(boolean remoteAccess) {
        setRemoteAccess(remoteAccess);
    }

    public void setTapToAccessValue(boolean tapToAccess) {
        setTapToAccess(tapToAccess);
    }

    public boolean isTapToAccess() {
        return tapToAccess;
    }

    public boolean isFingerprint() {
        return fingerprint;
    }

    public void setDeviceLock(boolean deviceLock) {
        this.deviceLock = deviceLock;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isRemoteAccess() {
        return remoteAccess;
    }

    public void setCard(boolean card) {
        this.card = card;
    }

    public void setFingerprint(boolean fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getClickToAccessRange() {
        return clickToAccessRange;
    }

    public void setTapToAccess(boolean tapToAccess) {
        this.tapToAccess = tapToAccess;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public void setRemoteAccess(boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    /**
     * isCard, isFingerprint and isProximityAccess have neither a has... alias nor a set...Value
     * form.
     */
    public boolean isCard() {
        return card;
    }

    public void setProximityAccess(boolean proximityAccess) {
        this.proximityAccess = proximityAccess;
    }

    public boolean isProximityAccess() {
        return proximityAccess;
    }

    public boolean hasTapToAccess() {
        return isTapToAccess();
    }
}
