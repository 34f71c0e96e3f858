/*
 * Holds the state of one attendance request: fixed parameters, its device list, a credential and
 * advertise response set later, and a request history. The constructor wraps the caller's
 * AttendanceCallback. Access-granted and failure outcomes set notified before forwarding, while
 * onDeviceFound forwards without setting it, so isNotified becomes true only after a grant or a
 * failure and not after a device is merely found.
 */
package com.pelnetro.smartaccesssdk;

import bluetooth.device.AdvertiseRequest;
import bluetooth.device.DeviceRecord;

import logging.RequestHistory;

import callbacks.AttendanceCallback;

class DoorRequest {

    private boolean retry;
    private boolean secure;
    private final byte type;
    private final String label;
    private final long duration;
    private final AttendanceCallback listener;
    private final RequestHistory history = new RequestHistory();
    /**
     * Milliseconds since the epoch at construction, exposed by getCreatedAt.
     */
    private final long createdAt = System.currentTimeMillis();
    private final DeviceList store;
    private Integer priority;
    private boolean notified;

    private AdvertiseRequest response;
    private DeviceRecord credential;

    /**
     * Builds a first attempt by delegating with retry set to false and every other argument
     * unchanged.
     */
    DoorRequest(DeviceList store, String label, long duration, byte type, final AttendanceCallback callback, boolean secure, Integer priority) {
        this(store, label, duration, type, callback, false, secure, priority);
    }

    DoorRequest(DeviceList store, String label, long duration, byte type, final AttendanceCallback callback, boolean retry, boolean secure, Integer priority) {
        this.store = store;
        this.type = type;
        this.label = label;
        this.duration = duration;
        this.retry = retry;
        this.secure = secure;
        this.priority = priority;
        // The wrapper is the only code that sets notified, and getListener returns it; reporting
        // through the raw callback would leave isNotified false.
        this.listener = new AttendanceCallback() {
            @Override
            public void onAccessGranted(String credentialName, String tenantID, byte reason) {
                notified = true;
                callback.onAccessGranted(credentialName, tenantID, reason);
            }

            @Override
            public void onDeviceFound(String credentialName, String tenantID) {
                callback.onDeviceFound(credentialName, tenantID);
            }

            @Override
            public void onFailure(Exception exception) {
                notified = true;
                callback.onFailure(exception);
            }
        };
    }

    public AdvertiseRequest getResponse() {
        return response;
    }

    /**
     * The response and credential start null and are set only through these setters.
     */
    public void setResponse(AdvertiseRequest response) {
        this.response = response;
    }

    void setCredential(DeviceRecord credential) {
        this.credential = credential;
    }

    public AttendanceCallback getListener() {
        return listener;
    }

    public Integer getPriority() {
        return priority;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public byte getType() {
        return type;
    }

    public DeviceRecord getCredential() {
        return credential;
    }

    public RequestHistory getHistory() {
        return history;
    }

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    public DeviceList getStore() {
        return store;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     * Starts false and turns true on the first grant or failure reported through the wrapper;
     * nothing here sets it back.
     */
    public boolean isNotified() {
        return notified;
    }
}
