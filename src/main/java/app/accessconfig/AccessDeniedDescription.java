package app.accessconfig;

import a6.c_2;

/**
 * Pairs a numeric code with its text. Unset values stay 0 and null.
 */
public class AccessDeniedDescription {
    @c_2("code")
    private int code;
    @c_2("description")
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
