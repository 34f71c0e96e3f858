package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * Getters only, with no setters. Any field, link included, can be null.
 */
public class Announcement implements Serializable {
    @ConfigField("subject")
    private String subject;
    @ConfigField("message")
    private String message;
    @ConfigField("buttonText")
    private String buttonText;
    @ConfigField("link")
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
