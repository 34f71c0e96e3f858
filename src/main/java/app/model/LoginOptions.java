/*
 * Flags each login method the server allows; a flag is false if its key is absent.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Describes the user login options: email, WhatsApp and login with OTP.
 */
@SuppressWarnings("WeakerAccess")
public class LoginOptions implements Serializable {
    @SerializedName("email")
    private boolean email;
    @SerializedName("whatsapp")
    private boolean whatsapp;
    /**
     * Independent of email and whatsapp, so several flags can be true at the same time.
     */
    @SerializedName("loginWithOtp")
    private boolean loginWithOtp;

    public boolean getEmail() {
        return email;
    }

    public boolean getLoginWithOtp() {
        return loginWithOtp;
    }

    public boolean getWhatsapp() {
        return whatsapp;
    }
}
