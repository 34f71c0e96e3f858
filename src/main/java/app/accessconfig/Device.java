/*
 * Per-device record inside an AccessPoint: serial and MAC ids, encryption keys, device type, a
 * digital signature, a user offset, and reference RSSI values for Ch37, Ch38 and Ch39 in both
 * receive and transmit directions.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class Device {
    @SerializedName("serialNo")
    private String serialNo;
    @SerializedName("macId")
    private String macId;
    /**
     * Reading accepts devEncryptionKey or deviceToMobileBleEkey, so both payload spellings fill
     * the same field; writing uses devEncryptionKey.
     */
    @SerializedName(value = "devEncryptionKey", alternate = "deviceToMobileBleEkey")
    private String devEncryptionKey;
    @SerializedName("mobileNfcEkey")
    private String mobileNfcEkey;
    @SerializedName("deviceHasMobileNfc")
    private boolean deviceHasMobileNfc;
    @SerializedName("userEncryptionKey")
    private String userEncryptionKey;
    @SerializedName("userOffset")
    private int userOffset;
    @SerializedName("digitalSign")
    private String digitalSign;
    @SerializedName("deviceType")
    private String deviceType;
    /**
     * The six RSSI fields are primitive ints, so any channel missing from the JSON reads as 0.
     */
    @SerializedName("rxRefRssiCh37")
    private int rxRefRssiCh37;
    @SerializedName("rxRefRssiCh38")
    private int rxRefRssiCh38;
    @SerializedName("rxRefRssiCh39")
    private int rxRefRssiCh39;
    @SerializedName("txRefRssiCh37")
    private int txRefRssiCh37;
    @SerializedName("txRefRssiCh38")
    private int txRefRssiCh38;
    @SerializedName("txRefRssiCh39")
    private int txRefRssiCh39;
    /**
     * The JSON key carries an is prefix that the field name drops; only this annotation links
     * them, so removing it would leave connModeOnly false for every payload.
     */
    @SerializedName("isConnModeOnly")
    private boolean connModeOnly;

    public String getDevEncryptionKey() {
        return devEncryptionKey;
    }

    public String getMacId() {
        return macId;
    }

    public int getRxRefRssiCh37() {
        return rxRefRssiCh37;
    }

    public int getRxRefRssiCh38() {
        return rxRefRssiCh38;
    }

    public int getRxRefRssiCh39() {
        return rxRefRssiCh39;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getTxRefRssiCh37() {
        return txRefRssiCh37;
    }

    public int getTxRefRssiCh38() {
        return txRefRssiCh38;
    }

    public int getTxRefRssiCh39() {
        return txRefRssiCh39;
    }

    public boolean isConnModeOnly() {
        return connModeOnly;
    }
}
