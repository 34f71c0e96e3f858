package app.enrollment;

import android.content.Context;
import android.content.res.Resources;

import mifare.reader.HexUtils;
import mifare.reader.ResponseHolder;
import mifare.reader.ResultCallback;
import mifare.reader.TokenRequester;

import bluetooth.MacAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the card management REST calls. Every request is built from baseUrl and the configured
 * organisation id.
 */
class AccessApiClient {
    private final String baseUrl;
    private EnrollmentRequest config;
    private TokenRequester httpClient;
    private Resources resources;

    /**
     * Throws IllegalArgumentException for an environment not listed under its region. A bad config
     * therefore fails here rather than on the first request. The "hostOverride" setting, when set,
     * takes the place of the chosen host.
     */
    AccessApiClient(EnrollmentRequest config, Context context) {
        this.config = config;
        httpClient = new TokenRequester(context, config.getAuthToken());
        this.resources = context.getResources();
        // Any region other than "us" uses the main set of environments
        baseUrl = app.access.ConfigStore.getInstance(context).withHostOverride(switch (config.getRegion()) {
            default -> switch (config.getEnvironment()) {
                case "hmft" -> "https://hmft.cards.api.example";
                case "htft" -> "https://htft.cards.api.example";
                case "hmuat" -> "https://hmuat.cards.api.example";
                case "htuat" -> "https://htuat.cards.api.example";
                case "production" -> "https://cards.api.example";
                case "devk" -> "https://devk.cards.api.example";
                case "dev" -> "https://dev.cards.api.example";
                case "dev1" -> "https://dev1.cards.api.example";
                case "dev2" -> "https://dev2.cards.api.example";
                case "dev3" -> "https://dev3.cards.api.example";
                case "dev4" -> "https://dev4.cards.api.example";
                case "dev5" -> "https://dev5.cards.api.example";
                case "test" -> "https://test.cards.api.example";
                case "test1" -> "https://test1.cards.api.example";
                case "test2" -> "https://test2.cards.api.example";
                case "test3" -> "https://test3.cards.api.example";
                case "test4" -> "https://test4.cards.api.example";
                case "test5" -> "https://test5.cards.api.example";
                case "stage1" -> "https://stage1.cards.api.example";
                case "stage2" -> "https://stage2.cards.api.example";
                case "stage3" -> "https://stage3.cards.api.example";
                case "stage4" -> "https://stage4.cards.api.example";
                case "stage5" -> "https://stage5.cards.api.example";
                case "sandbox" -> "https://sandbox.cards.api.example";
                case "sandbox1" -> "https://sandbox1.cards.api.example";
                case "sandbox2" -> "https://sandbox2.cards.api.example";
                case "sandbox3" -> "https://sandbox3.cards.api.example";
                case "sandbox4" -> "https://sandbox4.cards.api.example";
                case "sandbox5" -> "https://sandbox5.cards.api.example";
                default -> throw new IllegalArgumentException("Unknown Environment provided");
            };
            // In this region only production is accepted.
            case "us" -> switch (config.getEnvironment()) {
                case "production" -> "https://us.cards.api.example";
                default -> throw new IllegalArgumentException("Unknown Environment provided");
            };
        });
    }

    /**
     * Maps a response onto the callback. No body means a connectivity error. errorCode 2020 inside
     * the message object gets its own message. Anything else uses the server's message text.
     */
    private static void handleSimpleResponse(ResultCallback<Void> callback, ResponseHolder response) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(
                    (response.getData() == null)
                            ? new Exception("Please verify if you are connected to the internet")
                            : (response.getData().optJSONObject("message") != null
                            && response.getData().optJSONObject("message").has("errorCode")
                            && response.getData().optJSONObject("message").optInt("errorCode") == 2020)
                            ? new Exception("This card is not activated by Examplecorp. Please contact Examplecorp support")
                            : new Exception(response.getData().optString("message"))
            );
        }
    }

    /**
     * On success this yields message.credentialId, or 0 when that field is absent, which is the
     * optInt default.
     */
    private static void handleCredentialIdResponse(ResultCallback<Integer> callback, ResponseHolder response) {
        if (response.isSuccess()) {
            callback.onSuccess(response.getData().optJSONObject("message").optInt("credentialId"));
        } else {
            callback.onError(
                    (response.getData() == null)
                            ? new Exception("Please verify if you are connected to the internet")
                            : new Exception(response.getData().optString("message"))
            );
        }
    }

    /**
     * On success this yields message.cardEnrolled, or false when it is absent. Errors are mapped
     * the same way as in handleSimpleResponse.
     */
    private static void handleEnrolledResponse(ResultCallback<Boolean> callback, ResponseHolder response) {
        if (response.isSuccess()) {
            callback.onSuccess(response.getData().optJSONObject("message").optBoolean("cardEnrolled"));
        } else {
            callback.onError(
                    (response.getData() == null)
                            ? new Exception("Please verify if you are connected to the internet")
                            : (response.getData().optJSONObject("message") != null
                            && response.getData().optJSONObject("message").has("errorCode")
                            && response.getData().optJSONObject("message").optInt("errorCode") == 2020)
                            ? new Exception("This card is not activated by Examplecorp. Please contact Examplecorp support")
                            : new Exception(response.getData().optString("message"))
            );
        }
    }

    /**
     * Flattens accessPoints[].devices[] into one list. Each entry is named "<access point> -
     * <deviceType>", e.g. "Lobby - Reader". Its macId is converted to colon form so it matches
     * scanned addresses. A missing accessPoints or devices array is just skipped. A missing name,
     * deviceType, serialNo or macId fails the whole call with JSONException.
     */
    private void handleAccessPointsResponse(ResultCallback<List<AccessPointDevice>> callback, ResponseHolder response) {
        if (response.isSuccess()) {
            List<AccessPointDevice> macList = new ArrayList<>();
            try {
                JSONArray resultArray = response.getData().getJSONObject("message").optJSONArray("accessPoints");
                if (resultArray != null) {
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject accessPoint = resultArray.getJSONObject(i);
                        JSONArray devices = accessPoint.optJSONArray("devices");
                        if (devices != null) {
                            for (int j = 0; j < devices.length(); j++) {
                                JSONObject device = devices.getJSONObject(j);
                                AccessPointDevice accessPointDevice = new AccessPointDevice(accessPoint.getString("name") + " - " + device.getString("deviceType"), device.getString("serialNo"), new MacAddress(device.getString("macId")).toColonString());
                                macList.add(accessPointDevice);
                            }
                        }
                    }
                }
                callback.onSuccess(macList);
            } catch (JSONException e) {
                callback.onError(e);
            }
        } else {
            // Unlike the other handlers, the no-body message here comes from app resources.
            callback.onError(
                    (response.getData() == null)
                            ? new Exception(resources.getString(ResourceIds.networkErrorStringId))
                            : new Exception(response.getData().optString("message"))
            );
        }
    }

    /**
     * Sends a single-card batch under enrolledCards. A JSONException while building is swallowed,
     * so the request is still posted with whatever fields were already set.
     */
    void enrollCard(String mode, int credentialId, byte[] uidData, int uidLen, int atq, int eventTime, boolean shouldEnroll, boolean isMobileEnroll, ResultCallback<Void> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", mode);
            JSONArray jsonArray = new JSONArray();
            JSONObject cardObject = new JSONObject();
            cardObject.put("exceptionalEnrollment", shouldEnroll);
            cardObject.put("renviniaCard", isMobileEnroll);
            cardObject.put("atqa", uidLen);
            cardObject.put("sak", atq);
            cardObject.put("credentialId", credentialId);
            cardObject.put("uuid", HexUtils.toHex(uidData));
            cardObject.put("eventTime", eventTime);
            jsonArray.put(cardObject);
            jsonObject.put("enrolledCards", jsonArray);
        } catch (JSONException ignored) {
        }
        String uri = baseUrl + "/cardManagement/v3/organisations/" + config.getOrganisationId() + "/cardEnrolled";
        httpClient.post(uri, jsonObject, response -> handleSimpleResponse(callback, response));
    }

    void fetchAccessPoints(ResultCallback<List<AccessPointDevice>> callback) {
        String uri = baseUrl + "/mobileManagement/v2/organisations/" + config.getOrganisationId() + "/accessPoints";
        httpClient.get(uri, response -> handleAccessPointsResponse(callback, response));
    }

    /**
     * Asks the server for a fresh credential id for a card, with the UID sent as hex.
     */
    void fetchNewCredentialId(byte[] uid, int uidLength, int atq, ResultCallback<Integer> callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", HexUtils.toHex(uid));
            params.put("atqa", uidLength);
            params.put("sak", atq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String uri = baseUrl + "/cardManagement/v3/organisations/"
                + config.getOrganisationId() + "/newCredentialIdToEnrollCard";
        httpClient.post(uri, params, response -> handleCredentialIdResponse(callback, response));
    }

    /**
     * The callback gets true when the server reports the card as already enrolled.
     */
    void isCardEnrolled(int credentialId, byte[] uidData, int atq, int sak, ResultCallback<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("atqa", atq);
            data.put("sak", sak);
            data.put("uuid", HexUtils.toHex(uidData));
            data.put("credentialId", credentialId);
        } catch (JSONException ignored) {
        }
        String uri = baseUrl + "/cardManagement/v3/organisations/" + config.getOrganisationId() + "/isCardEnrolled";
        httpClient.post(uri, data, response -> handleEnrolledResponse(callback, response));
    }
}
