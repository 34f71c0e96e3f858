/*
 * Holds two nullable flags, read from the JSON keys "qr" and "card" and stored by Realm, that say
 * whether QR and card access are on. Each public getter returns the same field as its matching
 * *Value accessor.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class AccessOptions extends RealmObject {
    @SerializedName("qr")
    private Boolean qrEnabled;
    @SerializedName("card")
    private Boolean cardEnabled;

    public void setCardEnabledValue(Boolean cardEnabled) {
        this.cardEnabled = cardEnabled;
    }

    public Boolean getCardEnabled() {
        return getCardEnabledValue();
    }

    public Boolean getQrEnabled() {
        return getQrEnabledValue();
    }

    public void setQrEnabledValue(Boolean qrEnabled) {
        this.qrEnabled = qrEnabled;
    }

    public Boolean getQrEnabledValue() {
        return this.qrEnabled;
    }

    public Boolean getCardEnabledValue() {
        return this.cardEnabled;
    }
}
