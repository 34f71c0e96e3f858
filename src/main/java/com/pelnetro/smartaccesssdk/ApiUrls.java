/*
 * Builds the backend endpoint URLs by appending fixed paths to the shared baseUrl, inserting the
 * mobile and SDK-data ids where a path needs them.
 */
package com.pelnetro.smartaccesssdk;

public class ApiUrls {

    /**
     * This field is not final, so assigning a new value changes every URL built afterwards.
     */
    static String baseUrl = "https://backend.example";

    static String sdkDataUrl(int mobileId, int sdkDataId) {
        // For mobileId 12 and sdkDataId 3, the path ends in "/mobile/12/getSdkData/3".
        return baseUrl + "/mobileManagement/v2/mobile/" + mobileId + "/getSdkData/" + sdkDataId;
    }

    static String attachPublicKeyUrl() {
        return baseUrl + "/mobileManagement/v3/attachPublicKey";
    }

    static String mobileInformationUrl() {
        return baseUrl + "/mobileManagement/v2/mobileInformation";
    }

    static String sdkLogsUrl() {
        return baseUrl + "/mobileEvents/v2/sdkLogs";
    }

    static String batchAccessHistoryUrl() {
        return baseUrl + "/mobileEvents/v4/batchAccessHistory";
    }

    static String setDoorStateUrl() {
        return baseUrl + "/mobileEvents/v1/mobileSetDoorStateEvent";
    }

    static String mobileLogsUrl(int mobileId) {
        return baseUrl + "/mobileEvents/v2/mobiles/" + mobileId + "/logs";
    }

    static String remoteOpenUrl() {
        return baseUrl + "/mobileManagement/v2/remoteOpen";
    }
}
