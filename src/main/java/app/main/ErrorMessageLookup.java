/*
 * Finds a readable message for an error code by parsing a JSON configuration string from the
 * config store. It scans accessSdkErrors for an entry whose domain matches, then searches that
 * entry's errors list for the first item with the same code. Returns null when no entry matches or
 * when the JSON cannot be parsed.
 */
package app.main;

import app.access.ConfigStore;

import android.app.Activity;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageLookup {

    public static String getErrorMessage(Activity activity, String domain, int errorCode) {

        String messageConfig = ConfigStore.getInstance(activity).getErrorMessages();

        JSONObject object = null;
        try {
            object = new JSONObject(messageConfig);
            JSONArray errorArray = object.getJSONArray("accessSdkErrors");

            for (int i = 0; i < errorArray.length(); i++) {
                JSONObject errorObj = errorArray.optJSONObject(i);
                // A domain may appear in several entries; each matching entry is searched in order
                // until one of them holds the code.
                if (domain.equals(errorObj.getString("domain"))) {
                    JSONArray array = errorObj.getJSONArray("errors");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject childObj = array.optJSONObject(j);
                        // getInt and getString throw on a missing key, and the catch below then
                        // ends the whole search with null, even if a later entry would have
                        // matched.
                        int code = childObj.getInt("code");
                        String message = childObj.getString("message");
                        if (errorCode == code) {
                            return message;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("ContentValues", "onFailure: Exception: " + e.getLocalizedMessage());
        }
        return null;
    }
}
