/*
 * A Serializable message from JSON with a subject, body text, button label and link. It is
 * read-only through getters, so instances come from Gson or Java deserialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Announcement implements Serializable {
    @SerializedName("subject")
    private String subject;
    @SerializedName("message")
    private String message;
    @SerializedName("buttonText")
    private String buttonText;
    @SerializedName("link")
    private String link;

    public String getLink() {
        return link;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }
}
