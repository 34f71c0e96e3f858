/*
 * Final, Gson-filled set of RSSI calibration numbers: a limit, a maximum standard deviation, a
 * buffer size, and default and averaged reference values for receive and transmit.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public final class CalibrationSettings {
    /**
     * Every field is a primitive int, so a missing key yields 0 rather than null, and a reader
     * cannot tell an absent value from a real 0.
     */
    @SerializedName("calLimitRssi")
    private int calLimitRssi;
    @SerializedName("maxStdDev")
    private int maxStdDev;
    @SerializedName("bufferSize")
    private int bufferSize;
    @SerializedName("defaultRxDevRssi")
    private int defaultRxDevRssi;
    @SerializedName("defaultTxDevRssi")
    private int defaultTxDevRssi;
    @SerializedName("avgRxRefRssi")
    private int avgRxRefRssi;
    @SerializedName("avgTxRefRssi")
    private int avgTxRefRssi;


    public int getAvgRxRefRssi() {
        return avgRxRefRssi;
    }

    public int getAvgTxRefRssi() {
        return avgTxRefRssi;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getCalLimitRssi() {
        return calLimitRssi;
    }

    public int getDefaultRxDevRssi() {
        return defaultRxDevRssi;
    }

    public int getDefaultTxDevRssi() {
        return defaultTxDevRssi;
    }

    public int getMaxStdDev() {
        return maxStdDev;
    }
}
