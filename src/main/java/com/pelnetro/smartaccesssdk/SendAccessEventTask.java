package com.pelnetro.smartaccesssdk;

/**
 * Runs EventReporter.reportAccessRecord on its own thread (EventReporter.sendAccessEventAsync).
 */
class SendAccessEventTask implements Runnable {

    private final EventReporter reporter;
    private final String siteDeviceOrParentWid;
    private final long deviceGeneratedTime;
    private final long calledTime;
    private final int downlinkPacketRssi;
    private final int uplinkPacketRssi;
    private final int remoteRssi;
    private final Integer configVersion;
    private final Long unlockTime;
    private final Integer halfed;
    private final Integer schemaVer;

    SendAccessEventTask(EventReporter reporter, String siteDeviceOrParentWid, long deviceGeneratedTime, long calledTime, int downlinkPacketRssi, int uplinkPacketRssi, int remoteRssi, Integer configVersion, Long unlockTime, Integer halfed, Integer schemaVer) {
        this.reporter = reporter;
        this.siteDeviceOrParentWid = siteDeviceOrParentWid;
        this.deviceGeneratedTime = deviceGeneratedTime;
        this.calledTime = calledTime;
        this.downlinkPacketRssi = downlinkPacketRssi;
        this.uplinkPacketRssi = uplinkPacketRssi;
        this.remoteRssi = remoteRssi;
        this.configVersion = configVersion;
        this.unlockTime = unlockTime;
        this.halfed = halfed;
        this.schemaVer = schemaVer;
    }

    @Override
    public void run() {
        EventReporter.reportAccessRecord(reporter, siteDeviceOrParentWid, deviceGeneratedTime, calledTime, downlinkPacketRssi, uplinkPacketRssi, remoteRssi, configVersion, unlockTime, halfed, schemaVer);
    }
}
