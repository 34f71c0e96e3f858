/*
 * Talks to the fingerprint management service through the injected TokenRequester. Each request
 * method builds a URL from the base URL chosen in the constructor, adding the organisation id
 * where needed, and often a JSON body; the response then goes through a lambda to one parser.
 * Every parser has the same shape: on success it reads the "message" object and gives a typed
 * value to the ResultCallback; otherwise it maps the response to an error with DeviceErrorMapper,
 * and a JSONException while reading goes to onError. The constructor fixes baseUrl, and every
 * later request reuses it.
 */
package app.fingerprint.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import app.util.HexUtils;
import mifare.reader.ResponseHolder;
import mifare.reader.TokenRequester;
import device.errors.DeviceErrorMapper;

/**
 * Client for the fingerprint management endpoints: builds request URLs and bodies and turns the
 * JSON responses into typed domain objects or exceptions.
 */
class FingerprintApiClient {

    /**
     * Every request goes through this helper, and this class sees each result only inside the
     * lambda it passes to get, post or patch.
     */
    private final TokenRequester http;
    /**
     * Used in the access point, pending-device, accessor-template and enrollment URLs, and copied
     * into each FingerprintRecord built from accessor templates.
     */
    private final int organisationId;
    /**
     * Not final because the host override may rewrite it after the environment lookup; if it is
     * still null after the lookup, the region and environment pair is not in the tables.
     */
    private String baseUrl;

    FingerprintApiClient(Context context, String environment, String region, int organisationId, TokenRequester http) {
        this.http = http;
        this.organisationId = organisationId;
        // Only region "us" has its own table, and it holds just "production"; every other region
        // falls to the default table. So "us" with "stage1" leaves baseUrl null and fails below,
        // while any other region with "stage1" gets the stage1 host. A null region or environment
        // makes the String switch throw NullPointerException.
        switch (region) {
            case "us" -> {
                switch (environment) {
                    case "production" -> baseUrl = "https://us.access-cloud.example";
                }
            }
            default -> {
                switch (environment) {
                    case "stage1" -> baseUrl = "https://stage1.access-cloud.example";
                    case "stage2" -> baseUrl = "https://stage2.access-cloud.example";
                    case "stage3" -> baseUrl = "https://stage3.access-cloud.example";
                    case "stage4" -> baseUrl = "https://stage4.access-cloud.example";
                    case "stage5" -> baseUrl = "https://stage5.access-cloud.example";
                    case "dev" -> baseUrl = "https://dev.access-cloud.example";
                    case "dev1" -> baseUrl = "https://dev1.access-cloud.example";
                    case "dev2" -> baseUrl = "https://dev2.access-cloud.example";
                    case "dev3" -> baseUrl = "https://dev3.access-cloud.example";
                    case "dev4" -> baseUrl = "https://dev4.access-cloud.example";
                    case "dev5" -> baseUrl = "https://dev5.access-cloud.example";
                    case "devk" -> baseUrl = "https://devk.access-cloud.example";
                    case "hmft" -> baseUrl = "https://hmft.access-cloud.example";
                    case "htft" -> baseUrl = "https://htft.access-cloud.example";
                    case "test" -> baseUrl = "https://test.access-cloud.example";
                    case "hmuat" -> baseUrl = "https://hmuat.access-cloud.example";
                    case "htuat" -> baseUrl = "https://htuat.access-cloud.example";
                    case "test1" -> baseUrl = "https://test1.access-cloud.example";
                    case "test2" -> baseUrl = "https://test2.access-cloud.example";
                    case "test3" -> baseUrl = "https://test3.access-cloud.example";
                    case "test4" -> baseUrl = "https://test4.access-cloud.example";
                    case "test5" -> baseUrl = "https://test5.access-cloud.example";
                    case "production" -> baseUrl = "https://access-cloud.example";
                    case "sandbox" -> baseUrl = "https://sandbox.access-cloud.example";
                    case "sandbox1" -> baseUrl = "https://sandbox1.access-cloud.example";
                    case "sandbox2" -> baseUrl = "https://sandbox2.access-cloud.example";
                    case "sandbox3" -> baseUrl = "https://sandbox3.access-cloud.example";
                    case "sandbox4" -> baseUrl = "https://sandbox4.access-cloud.example";
                    case "sandbox5" -> baseUrl = "https://sandbox5.access-cloud.example";
                }
            }
        }
        // Rejects both unknown environment names and names missing from the chosen region's table.
        if (baseUrl == null) {
            throw new IllegalArgumentException("Invalid environment provided");
        }
        // The host setting (see ConfigStore.withHostOverride) takes the place of scheme, host and port.
        String host = context.getSharedPreferences("hostSettings", Context.MODE_PRIVATE).getString("hostOverride", null);
        if (host != null) baseUrl = baseUrl.replaceFirst("^[a-z]+://[^/]+", host);
    }

    /**
     * Flattens accessPoints into one FingerprintDevice per device entry, copying the access
     * point's accessPointId and name into each. An access point without a devices array adds
     * nothing. A missing accessPoints array yields null rather than an empty list, so callers must
     * handle null.
     */
    private static void parseAccessPoints(ResultCallback cb, ResponseHolder data) {
        try {
            if (data.isSuccess()) {
                JSONArray accessPointsArray = data.getData().getJSONObject("message").optJSONArray("accessPoints");
                List<FingerprintDevice> deviceList = new ArrayList<>();

                if (accessPointsArray == null) {
                    cb.onSuccess(null);
                    return;
                }

                for (int i = 0; i < accessPointsArray.length(); i++) {
                    JSONObject accessPointObject = accessPointsArray.getJSONObject(i);
                    JSONArray devicesArray = accessPointObject.optJSONArray("devices");

                    if (devicesArray != null) {
                        for (int j = 0; j < devicesArray.length(); j++) {
                            JSONObject deviceObject = devicesArray.getJSONObject(j);

                            FingerprintDevice device = new FingerprintDevice(
                                    accessPointObject.getString("accessPointId"),
                                    accessPointObject.getString("name"),
                                    deviceObject.getString("deviceType"),
                                    deviceObject.getString("serialNo"),
                                    deviceObject.getString("macId")
                            );

                            // Keeps only device types that begin with "1015" or "1023": an access
                            // point with one device of each kind and a third of type "2000" adds
                            // two devices. A missing required key in any entry throws
                            // JSONException, so the partial list is dropped and onError is called
                            // instead.
                            if (device.getDeviceType() != null && (device.getDeviceType().startsWith("1015") || device.getDeviceType().startsWith("1023"))) {
                                deviceList.add(device);
                            }
                        }
                    }
                }

                cb.onSuccess(deviceList);
            } else {
                if (cb != null) {
                    cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
                }
            }
        } catch (JSONException e) {
            cb.onError(e);
        }
    }

    /**
     * Decodes "fpTemplates" for the v2 sync read; an absent key or a JSON null gives an empty list
     * rather than an error.
     */
    private static void parseTemplates(ResultCallback cb, ResponseHolder data) {
        try {
            if (data.isSuccess()) {
                JSONObject messageObject = data.getData().getJSONObject("message");
                if (!messageObject.has("fpTemplates") || messageObject.isNull("fpTemplates")) {
                    cb.onSuccess(Collections.emptyList());
                    return;
                }

                JSONArray fpTemplates = messageObject.getJSONArray("fpTemplates");
                List<SyncTemplate> templates = new ArrayList<>();

                for (int i = 0; i < fpTemplates.length(); i++) {
                    int templateNo = fpTemplates.getJSONObject(i).getInt("templateNo");
                    String hexTemplateData = fpTemplates.getJSONObject(i).getString("templateData");

                    // 0 fills the position that parseTemplatesToSync fills with templateDataId,
                    // because this response has no such field; templateNo takes the position that
                    // parseTemplatesToSync fills with credentialId.
                    SyncTemplate template = new SyncTemplate(templateNo, 0, HexUtils.fromHex(hexTemplateData));
                    templates.add(template);
                }
                cb.onSuccess(templates);
            } else {
                if (cb != null) {
                    cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
                }
            }
        } catch (JSONException e) {
            cb.onError(e);
        }
    }

    /**
     * Reads the v1 sync list under "templatesToSync"; an absent key or a JSON null gives an empty
     * list. Otherwise each entry must carry integer credentialId and templateDataId plus hex
     * templateData, or the whole parse fails through onError.
     */
    private static void parseTemplatesToSync(ResultCallback cb, ResponseHolder data) {
        try {
            if (data.isSuccess()) {
                JSONObject messageObject = data.getData().getJSONObject("message");
                if (!messageObject.has("templatesToSync") || messageObject.isNull("templatesToSync")) {
                    cb.onSuccess(Collections.emptyList());
                    return;
                }

                JSONArray fpTemplates = messageObject.getJSONArray("templatesToSync");
                List<SyncTemplate> templates = new ArrayList<>();

                for (int i = 0; i < fpTemplates.length(); i++) {
                    int credentialId = fpTemplates.getJSONObject(i).getInt("credentialId");
                    int templateDataId = fpTemplates.getJSONObject(i).getInt("templateDataId");
                    String hexTemplateData = fpTemplates.getJSONObject(i).getString("templateData");

                    SyncTemplate template = new SyncTemplate(credentialId, templateDataId, HexUtils.fromHex(hexTemplateData));
                    templates.add(template);
                }
                cb.onSuccess(templates);
            } else {
                if (cb != null) {
                    cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
                }
            }
        } catch (JSONException e) {
            cb.onError(e);
        }
    }

    /**
     * Collects the string entries of "devices". org.json's isNull is true both for a missing key
     * and for an explicit null, so either case returns an empty list, not null.
     */
    private static void parseDevices(ResultCallback cb, ResponseHolder data) {
        try {
            if (data.isSuccess()) {
                List<String> devices = new ArrayList<>();
                JSONObject messageObject = data.getData().getJSONObject("message");
                if (!messageObject.isNull("devices")) {
                    JSONArray devicesArray = messageObject.optJSONArray("devices");
                    for (int i = 0; i < devicesArray.length(); i++) {
                        devices.add(devicesArray.getString(i));
                    }
                }
                cb.onSuccess(devices);
            } else {
                if (cb != null) {
                    cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
                }
            }
        } catch (JSONException e) {
            cb.onError(e);
        }
    }

    /**
     * Unlike the other parsers, this is an instance method, because each FingerprintRecord needs
     * the client's organisationId. The accessor id is not read from the response; the id used in
     * the request URL is passed through.
     */
    private void parseAccessorTemplates(ResultCallback cb, final int accessorId, ResponseHolder data) {
        try {
            if (data.isSuccess()) {
                JSONArray templatesArray = data.getData().getJSONObject("message").optJSONArray("templates");
                List<FingerprintRecord> templates = new ArrayList<>();

                // return when no templates exist for the accessor
                if (templatesArray == null) {
                    cb.onSuccess(templates);
                    return;
                }

                for (int i = 0; i < templatesArray.length(); i++) {
                    JSONObject templateObject = templatesArray.getJSONObject(i);

                    // optInt gives 0 when templateDataId is missing or not numeric, but a missing
                    // templateName throws, and the error goes to onError.
                    FingerprintRecord template = new FingerprintRecord(
                            templateObject.optInt("templateDataId"),
                            accessorId,
                            organisationId,
                            templateObject.getString("templateName")
                    );
                    templates.add(template);
                }

                cb.onSuccess(templates);
            } else {
                if (cb != null) {
                    cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
                }
            }
        } catch (JSONException e) {
            cb.onError(e);
        }
    }

    /**
     * Builds a TemplateEnrollment whose first flag tells whether the response named a device
     * template number: {templateDataId: 12, enrollmentDeviceTemplateNo: 3} gives (true, 12, 3),
     * and the same response without the number gives (false, 12, 0). Any exception while reading
     * goes to onError, not only JSONException.
     */
    private static void parseEnrollResponse(ResultCallback cb, ResponseHolder data) {
        if (data.isSuccess()) {
            try {
                JSONObject message = data.getData().optJSONObject("message");
                if (cb != null) {
                    if (message.has("enrollmentDeviceTemplateNo") && !message.isNull("enrollmentDeviceTemplateNo")) {
                        cb.onSuccess(new TemplateEnrollment(true, message.getInt("templateDataId"), message.getInt("enrollmentDeviceTemplateNo")));
                    } else {
                        cb.onSuccess(new TemplateEnrollment(false, message.getInt("templateDataId"), 0));
                    }
                }
            } catch (Exception e) {
                cb.onError(e);
            }
        } else {
            if (cb != null) {
                cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
            }
        }
    }

    /**
     * Same shape as parseEnrollResponse, but keyed on credentialId: {templateDataId: 12,
     * credentialId: 40} gives (true, 12, 40). The id is read as a long and cast to int, which
     * keeps only its low 32 bits.
     */
    private static void parseEnrollResponseV1(ResultCallback cb, ResponseHolder data) {
        if (data.isSuccess()) {
            try {
                JSONObject message = data.getData().optJSONObject("message");
                if (cb != null) {
                    if (message.has("credentialId") && !message.isNull("credentialId")) {
                        long credentialId = message.getLong("credentialId");
                        cb.onSuccess(new TemplateEnrollment(true, message.getInt("templateDataId"), (int) credentialId));
                    } else {
                        cb.onSuccess(new TemplateEnrollment(false, message.getInt("templateDataId"), 0));
                    }
                }
            } catch (Exception e) {
                cb.onError(e);
            }
        } else {
            if (cb != null) {
                cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
            }
        }
    }

    /**
     * Acknowledgement responses carry nothing the caller uses, so success is reported as
     * onSuccess(null), matching ResultCallback<Void>.
     */
    private static void handleSyncAck(ResultCallback cb, ResponseHolder data) {
        if (data.isSuccess()) {
            if (cb != null) {
                cb.onSuccess(null);
            }
        } else {
            if (cb != null) {
                cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
            }
        }
    }

    /**
     * Same handling as handleSyncAck, used for the v1 acknowledgement.
     */
    private static void handleSyncAckV1(ResultCallback cb, ResponseHolder data) {
        if (data.isSuccess()) {
            if (cb != null) {
                cb.onSuccess(null);
            }
        } else {
            if (cb != null) {
                cb.onError(DeviceErrorMapper.fromResponse(data.getData()));
            }
        }
    }

    /**
     * Confirms one stored template in the v1 flow by sending a PATCH to the same URL that
     * fetchTemplatesV1 reads. The body is {"syncedTemplates":[{"credentialId", "subIndex",
     * "templateDataId"}]}, which ties the sub-index returned by the device write back to the
     * server's two ids.
     */
    void acknowledgeSyncV1(final String deviceSerialNumber, final int credentialId, int templateDataId, byte subTempId, final ResultCallback<Void> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v1/sync/1023/devices/" + deviceSerialNumber;
        final JSONObject postData = new JSONObject();
        final JSONArray fpTemplates = new JSONArray();
        try {
            JSONObject templateData = new JSONObject();
            templateData.put("credentialId", credentialId);
            templateData.put("subIndex", subTempId);
            templateData.put("templateDataId", templateDataId);

            fpTemplates.put(templateData);
            postData.put("syncedTemplates", fpTemplates);
        } catch (JSONException ignored) {
        }
        http.patch(url, postData, r -> handleSyncAckV1(callback, r));
    }

    /**
     * Uses the mobileManagement v2 path, not fingerprintManagement; the parser then narrows the
     * result to the two device-type prefixes.
     */
    void fetchAccessPoints(ResultCallback<List<FingerprintDevice>> callback) {
        final String url = this.baseUrl + "/mobileManagement/v2/organisations/" + this.organisationId + "/accessPoints";
        http.get(url, r -> parseAccessPoints(callback, r));
    }

    /**
     * v2 sync read; its entries are later confirmed through acknowledgeSync, which patches the
     * same URL.
     */
    void fetchTemplates(String deviceSerial, ResultCallback<List<SyncTemplate>> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v2/sync/devices/" + deviceSerial;
        http.get(url, r -> parseTemplates(callback, r));
    }

    /**
     * v1 version of fetchTemplates, with the extra "1023" path segment; its entries already carry
     * credentialId and templateDataId, which acknowledgeSyncV1 sends back.
     */
    void fetchTemplatesV1(String readerSerial, ResultCallback<List<SyncTemplate>> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v1/sync/1023/devices/" + readerSerial;
        http.get(url, r -> parseTemplatesToSync(callback, r));
    }

    /**
     * Lists the organisation's sync-pending devices as plain strings.
     */
    void fetchPendingDevices(ResultCallback<List<String>> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v2/syncPendingDevices/organisations/" + this.organisationId;
        http.get(url, r -> parseDevices(callback, r));
    }

    /**
     * The lambda captures accessorId, so every returned record carries the requested accessor.
     */
    void fetchAccessorTemplates(int accessorId, ResultCallback<List<FingerprintRecord>> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v2/fingerTemplates/accessors/" + accessorId + "/organisations/" + this.organisationId;
        http.get(url, r -> parseAccessorTemplates(callback, accessorId, r));
    }

    /**
     * Sends the raw template bytes as hex text, together with the name and the serial of the
     * enrolling device; parseEnrollResponse turns the reply into a TemplateEnrollment.
     */
    void enrollTemplate(int accessorId, String deviceSerial, byte[] template, String templateName, ResultCallback<TemplateEnrollment> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v2/enroll/accessors/" + accessorId + "/organisations/" + this.organisationId;
        final String hexTemplate = HexUtils.toHex(template);
        final JSONObject data = new JSONObject();
        try {
            data.put("templateData", hexTemplate);
            data.put("templateName", templateName);
            data.put("enrollmentDeviceSerialNumber", deviceSerial);
        } catch (JSONException ignored) {
        }
        http.post(url, data, r -> parseEnrollResponse(callback, r));
    }

    /**
     * Same body as enrollTemplate, sent to the v1 "1023" path; parseEnrollResponseV1 reads the
     * reply and keys on credentialId.
     */
    void enrollTemplateV1(int accessorId, String deviceSerial, byte[] template, String templateName, ResultCallback<TemplateEnrollment> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v1/enroll/1023/accessors/" + accessorId + "/organisations/" + this.organisationId;
        final String hexTemplate = HexUtils.toHex(template);
        final JSONObject data = new JSONObject();
        try {
            data.put("templateData", hexTemplate);
            data.put("templateName", templateName);
            data.put("enrollmentDeviceSerialNumber", deviceSerial);
        } catch (JSONException ignored) {
        }
        http.post(url, data, r -> parseEnrollResponseV1(callback, r));
    }

    /**
     * The body is {"templateNo":[templateNo]}, a one-element array, patched to the same URL that
     * fetchTemplates reads.
     */
    void acknowledgeSync(final String deviceSerialNumber, final int templateNo, int templateDataId, final ResultCallback<Void> callback) {
        final String url = this.baseUrl + "/fingerprintManagement/v2/sync/devices/" + deviceSerialNumber;
        final JSONObject data = new JSONObject();
        final JSONArray array = new JSONArray();
        try {
            array.put(templateNo);
            data.put("templateNo", array);
        } catch (JSONException ignored) {
        }
        http.patch(url, data, r -> handleSyncAck(callback, r));
    }
}
