package app.accessconfig;

import a6.c_2;

/**
 * Per-device settings. Several key fields (mobileNfcEkey, userEncryptionKey, digitalSign,
 * userOffset) have no getters.
 */
public class Device {
    @c_2("serialNo")
    private String serialNo;
    @c_2("macId")
    private String macId;
    /**
     * Its annotation lists both "devEncryptionKey" and "deviceToMobileBleEkey".
     */
    @c_2(value = "devEncryptionKey", alternate = "deviceToMobileBleEkey")
    private String devEncryptionKey;
    @c_2("mobileNfcEkey")
    private String mobileNfcEkey;
    @c_2("deviceHasMobileNfc")
    private boolean deviceHasMobileNfc;
    @c_2("userEncryptionKey")
    private String userEncryptionKey;
    @c_2("userOffset")
    private int userOffset;
    @c_2("digitalSign")
    private String digitalSign;
    @c_2("deviceType")
    private String deviceType;
    /**
     * Reference RSSI values are stored separately for channels 37, 38 and 39, and the tx values
     * follow the same pattern. Unset values stay 0.
     */
    @c_2("rxRefRssiCh37")
    private int rxRefRssiCh37;
    @c_2("rxRefRssiCh38")
    private int rxRefRssiCh38;
    @c_2("rxRefRssiCh39")
    private int rxRefRssiCh39;
    @c_2("txRefRssiCh37")
    private int txRefRssiCh37;
    @c_2("txRefRssiCh38")
    private int txRefRssiCh38;
    @c_2("txRefRssiCh39")
    private int txRefRssiCh39;
    /**
     * The annotation name is "isConnModeOnly", while the field drops the "is" prefix.
     */
    @c_2("isConnModeOnly")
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
