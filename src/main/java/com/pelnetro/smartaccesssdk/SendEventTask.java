package com.pelnetro.smartaccesssdk;

/**
 * Runs EventReporter.reportEventRecord on its own thread (EventReporter.sendEventAsync).
 */
class SendEventTask implements Runnable {

    private final EventReporter reporter;
    private final String siteDeviceWid;
    private final long deviceGeneratedTime;
    private final long sdkCalledTime;
    private final int eventType;
    private final String mobileAccessMode;
    private final int appName;
    private final Integer accessPointHUBRSSI;
    private final Long accessUUID;
    private final Integer accessZoneMitigationTime;
    private final Integer accessZoneOriginEventType;

    SendEventTask(EventReporter reporter, String siteDeviceWid, long deviceGeneratedTime, long sdkCalledTime, int eventType, String mobileAccessMode, int appName, Integer accessPointHUBRSSI, Long accessUUID, Integer accessZoneMitigationTime, Integer accessZoneOriginEventType) {
        this.reporter = reporter;
        this.siteDeviceWid = siteDeviceWid;
        this.deviceGeneratedTime = deviceGeneratedTime;
        this.sdkCalledTime = sdkCalledTime;
        this.eventType = eventType;
        this.mobileAccessMode = mobileAccessMode;
        this.appName = appName;
        this.accessPointHUBRSSI = accessPointHUBRSSI;
        this.accessUUID = accessUUID;
        this.accessZoneMitigationTime = accessZoneMitigationTime;
        this.accessZoneOriginEventType = accessZoneOriginEventType;
    }

    @Override
    public void run() {
        EventReporter.reportEventRecord(reporter, siteDeviceWid, deviceGeneratedTime, sdkCalledTime, eventType, mobileAccessMode, appName, accessPointHUBRSSI, accessUUID, accessZoneMitigationTime, accessZoneOriginEventType);
    }
}
