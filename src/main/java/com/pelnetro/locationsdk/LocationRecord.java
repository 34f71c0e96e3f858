package com.pelnetro.locationsdk;

import app.session.Session;

/**
 * One location fix taken for a session: latitude, longitude, whether it came from a mock provider
 * and when it was taken, in epoch seconds.
 */
public class LocationRecord {
    private final double latitude;
    private final double longitude;
    private final Session session;
    private final boolean mockLocation;
    private final long timestamp;

    LocationRecord(double latitude, double longitude, Session session, boolean mockLocation, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.session = session;
        this.mockLocation = mockLocation;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Session getSession() {
        return session;
    }

    public boolean isMockLocation() {
        return mockLocation;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
