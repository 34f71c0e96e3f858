package com.pelnetro.smartaccesssdk.errors;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception thrown by the AC service.
 */
public class RenviniaACServiceException extends RuntimeException {

    private final int code;

    private final String domain;

    private final JSONObject userInfo;

    /**
     * Constructs a new RenviniaACServiceException with the specified error code and message.
     *
     * @param errorCode  The error code.
     * @param message    The error message.
     * @param customKeys Additional custom keys associated with the exception.
     */
    public RenviniaACServiceException(ErrorCodes errorCode, String message, JSONObject customKeys) {
        this(errorCode, message, customKeys, null);
    }

    /**
     * Constructs a new RenviniaACServiceException with the specified error code, message, and cause.
     *
     * @param errorCode  The error code.
     * @param message    The error message.
     * @param customKeys Additional custom keys associated with the exception.
     * @param cause      The cause of the exception.
     */
    public RenviniaACServiceException(ErrorCodes errorCode, String message, JSONObject customKeys,
                                     Throwable cause) {
        // errorCode must not be null. Only its domain string and int code are kept, not the enum
        // constant.
        this(errorCode.getDomain(), errorCode.getCode(), message, customKeys, cause);
    }

    /**
     * Constructs a new RenviniaACServiceException with the specified domain, code, and message.
     *
     * @param domain     The domain of the error.
     * @param code       The error code.
     * @param message    The error message.
     * @param customKeys Additional custom keys associated with the exception.
     */
    public RenviniaACServiceException(String domain, int code, String message,
                                     JSONObject customKeys) {
        this(domain, code, message, customKeys, null);
    }

    /**
     * Constructs a new RenviniaACServiceException with the specified domain, code, message, and cause.
     *
     * @param domain     The domain of the error.
     * @param code       The error code.
     * @param message    The error message.
     * @param customKeys Additional custom keys associated with the exception.
     * @param cause      The cause of the exception.
     */
    public RenviniaACServiceException(String domain, int code, String message,
                                     JSONObject customKeys, Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
        // userInfo is always built here, so it is never null after construction. The message and
        // custom keys are stored under the fixed keys "message" and "customKeys".
        this.userInfo = new JSONObject(new HashMap<String, Object>() {{
            put("message", message);
            put("customKeys", customKeys);
        }});
    }

    /**
     * Retrieves the error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Retrieves the domain of the error.
     *
     * @return The domain of the error.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Retrieves additional user info associated with the exception.
     *
     * @return The user info as a JSONObject, or null if not available.
     */
    public JSONObject getUserInfo() {
        if (userInfo == null)
            return null;
        try {
            // The result is a copy re-parsed from the serialized form, so callers can change it
            // without altering the stored info. A serialization failure yields null.
            return new JSONObject(userInfo.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Converts the exception details to a JSONObject.
     *
     * @return The exception details as a JSONObject.
     */
    public JSONObject toJson() {
        // The keys are "domain", "code" and "userInfo", plus "rootCause" when the cause qualifies.
        return new JSONObject(new HashMap<String, Object>() {{
            put("domain", domain);
            put("code", code);
            put("userInfo", userInfo);
            Throwable throwable = getCause();
            // Only a cause of this same exception type is nested under "rootCause", recursively,
            // so a chain of three gives two nested levels. Any other cause is left out of the
            // JSON.
            if (throwable instanceof RenviniaACServiceException) {
                RenviniaACServiceException rootCause = (RenviniaACServiceException) throwable;
                put("rootCause", rootCause.toJson());
            }
        }});
    }
}
