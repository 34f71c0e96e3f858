/*
 * Holds a session token and the user's contact details, as read by Gson from the "sessionToken"
 * and "user" keys.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResult implements Serializable {

    @SerializedName("sessionToken")
    private String sessionToken;
    @SerializedName("user")
    private ContactInfo user;

    public String getSessionToken() {
        return sessionToken;
    }

    public ContactInfo getUser() {
        return user;
    }
}
