/*
 * Holds one code-to-text pair read by Gson from the JSON keys code and description; absent keys
 * give 0 and null.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class AccessDeniedDescription {
    @SerializedName("code")
    private int code;
    @SerializedName("description")
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
