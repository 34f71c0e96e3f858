package app.accessconfig;

import a6.c_2;

/**
 * RSSI calibration values with no constructor or setters. Any field that is never assigned stays
 * at the int default of 0.
 */
public final class CalibrationSettings {
    @c_2("calLimitRssi")
    private int calLimitRssi;
    @c_2("maxStdDev")
    private int maxStdDev;
    @c_2("bufferSize")
    private int bufferSize;
    @c_2("defaultRxDevRssi")
    private int defaultRxDevRssi;
    @c_2("defaultTxDevRssi")
    private int defaultTxDevRssi;
    @c_2("avgRxRefRssi")
    private int avgRxRefRssi;
    @c_2("avgTxRefRssi")
    private int avgTxRefRssi;


    /**
     * These getters return raw ints with no range checks, so callers have to handle 0 when a value
     * was never set.
     */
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
