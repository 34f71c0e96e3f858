/*
 * Decides when a device's phone-side RSSI has settled, using circular buffers sized by
 * CalibrationSettings. addSample stores each reading with that call's tx value and discards
 * everything when a reading is at or below the limit. Once the buffer has wrapped, it accepts the
 * mean as calibrated if the spread is small enough. The device, callback, enabled flag and request
 * history are only held and returned.
 */
package com.pelnetro.smartaccesssdk;

import bluetooth.device.DeviceRecord;

import app.accessconfig.CalibrationSettings;

import app.util.SignalStatistics;

import logging.RequestHistory;
import logging.LogLevel;
import logging.Logger2;

import callbacks.SuccessCallback;

import java.util.ArrayList;

class RssiCalibrator {
    private int rxRssi;
    private int txRssi;
    private DeviceRecord device;
    private int[] txRssis;
    private boolean enabled;
    private SuccessCallback callback;
    private int writeIndex;
    private int[] rssis;
    private int[] channels;
    /**
     * Set only when writing wraps to slot 0, on the reading after the last slot is filled, so
     * statistics need bufferSize + 1 readings.
     */
    private boolean bufferFull = false;
    private final String logTag = "CalibrationRequest";
    private RequestHistory result = new RequestHistory();
    private CalibrationSettings config;
    private Logger2 logger;
    /**
     * Stays true once set; resetBuffers leaves it alone.
     */
    private boolean calibrated;

    RssiCalibrator(DeviceRecord device, SuccessCallback callback, CalibrationSettings config, Logger2 logger) {
        this.device = device;
        this.callback = callback;
        this.config = config;
        this.logger = logger;
        this.resetBuffers();
    }

    private void resetBuffers() {
        this.txRssis = new int[this.config.getBufferSize()];
        this.rssis = new int[this.config.getBufferSize()];
        this.channels = new int[this.config.getBufferSize()];
        this.writeIndex = 0;
        this.bufferFull = false;
    }

    public int getRxRssi() {
        return this.rxRssi;
    }

    public RssiCalibrator setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * rssis and channels are read by the same index. The method returns the calibrated flag, or
     * false after a reset or while the buffer has not wrapped.
     */
    public boolean addSample(int txRssi, ArrayList<Integer> rssis, ArrayList<Integer> channels) {
        logger.log(logTag, LogLevel.DEBUG, "responsePhoneRssi: rssis: " + rssis.toString() + " channels: " + channels.toString());

        for (int i = 0; i < rssis.size(); i++) {
            // With bufferSize 3 and one reading per call, calls 1 to 3 fill slots 0 to 2 and
            // return false. Call 4 finds writeIndex 3, marks the buffer full, overwrites slot 0
            // and computes statistics.
            if (this.writeIndex == config.getBufferSize()) {
                this.bufferFull = true;
                this.writeIndex = 0;
            }

            // A reading equal to the limit also resets. With limit -80, a -80 clears readings from
            // this and earlier calls, while -79 is stored.
            if (rssis.get(i) <= config.getCalLimitRssi()) {
                logger.log(logTag, LogLevel.DEBUG, "Resetting buffer since " + String.valueOf(rssis.get(i)) + " above " + config.getCalLimitRssi());
                this.resetBuffers();
                return false;
            }

            txRssis[writeIndex] = txRssi;
            this.rssis[writeIndex] = rssis.get(i);
            this.channels[writeIndex] = channels.get(i);
            this.writeIndex += 1;
        }

        ArrayList<Integer> phoneRssiBuffer = new ArrayList<Integer>();
        ArrayList<Integer> txRssiBuffer = new ArrayList<Integer>();

        for (int i = 0; i < this.rssis.length; i++) {
            phoneRssiBuffer.add(this.rssis[i]);
            txRssiBuffer.add(this.txRssis[i]);
        }
        logger.log(logTag, LogLevel.DEBUG, "Phone rssi buffer: " + phoneRssiBuffer.toString());

        if (!this.bufferFull) {
            return false;
        }

        logger.log(logTag, LogLevel.DEBUG, "Buffer full");
        // Every slot has been written since the last reset by the time this runs, so zero-filled
        // slots never enter the statistics.
        double averageRssi = SignalStatistics.mean(phoneRssiBuffer);
        double stddev = SignalStatistics.standardDeviation(phoneRssiBuffer);
        logger.log(logTag, LogLevel.DEBUG, "Standard deviation: " + stddev);
        if (stddev <= this.config.getMaxStdDev()) {
            // The cast truncates toward zero, so a mean of -62.7 gives -62.
            int stableRssi = (int) averageRssi;
            logger.log(logTag, LogLevel.DEBUG, "Stable Rssi: " + stableRssi);

            if (averageRssi > this.config.getCalLimitRssi()) {
                this.txRssi = (int) SignalStatistics.mean(txRssiBuffer);
                this.rxRssi = stableRssi;
                this.calibrated = true;
                logger.log(logTag, LogLevel.INFO, "Calibrated: calRxDevRssi: " + this.rxRssi + ", calTxDevRssi: " + this.txRssi + ", rxRefRssi: " + this.device.getInitialAverage() + ", txRefRssi: " + this.device.getRecentAverage());
            }
        } else {
            logger.log(logTag, LogLevel.DEBUG, "Not calibrated: Standard deviation high");
        }
        return this.calibrated;
    }

    public int getTxRssi() {
        return this.txRssi;
    }

    public SuccessCallback getCallback() {
        return this.callback;
    }

    public RequestHistory getResult() {
        return this.result;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public DeviceRecord getDevice() {
        return this.device;
    }
}
