/*
 * Holds the state of one door-state request: fixed parameters from the constructor, the device
 * list it searches, a credential and advertise response that are filled in later, and its own
 * request history. The constructor wraps the caller's DoorStateCallback. Both outcomes, a state
 * change or a failure, first set the notified flag and then forward the same arguments unchanged.
 */
package com.pelnetro.smartaccesssdk;

import bluetooth.device.AdvertiseRequest;
import bluetooth.device.DeviceRecord;

import logging.RequestHistory;

import callbacks.DoorStateCallback;

class AccessRequest {

    private boolean retry;
    private boolean secure;
    private final byte type;
    private final String label;
    private final long duration;
    private final DoorStateCallback listener;
    private final RequestHistory history = new RequestHistory();
    /**
     * Creation time in milliseconds since the epoch, taken when the object is built and exposed
     * unchanged by getCreatedAt.
     */
    private final long createdAt = System.currentTimeMillis();
    private final DeviceList store;
    /**
     * A boxed Integer kept exactly as passed, so it may be null.
     */
    private Integer priority;
    private boolean notified;

    /**
     * Both this and credential start null and are filled only through their setters.
     */
    private AdvertiseRequest response;
    private DeviceRecord credential;

    /**
     * Builds a first attempt by delegating with retry set to false and every other argument
     * unchanged.
     */
    AccessRequest(DeviceList store, String label, long duration, byte type, final DoorStateCallback callback, boolean secure, Integer priority) {
        this(store, label, duration, type, callback, false, secure, priority);
    }

    AccessRequest(DeviceList store, String label, long duration, byte type, final DoorStateCallback callback,boolean retry, boolean secure, Integer priority) {
        this.store = store;
        this.type = type;
        this.label = label;
        this.duration = duration;
        this.retry = retry;
        this.secure = secure;
        this.priority = priority;
        // Built once and returned by getListener. Reporting through the raw callback instead would
        // leave notified unset.
        this.listener = new DoorStateCallback() {
            @Override
            public void onDoorStateChanged(String credentialName, byte direction, byte reason) {
                notified = true;
                callback.onDoorStateChanged(credentialName, direction, reason);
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

    public void setResponse(AdvertiseRequest response) {
        this.response = response;
    }

    void setCredential(DeviceRecord credential) {
        this.credential = credential;
    }

    public DoorStateCallback getListener() {
        return listener;
    }

    public Integer getPriority() {
        return priority;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public DeviceList getStore() {
        return store;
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

    public boolean isRetry() {
        return retry;
    }
}
