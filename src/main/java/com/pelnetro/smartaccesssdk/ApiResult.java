package com.pelnetro.smartaccesssdk;

import org.json.JSONObject;

/**
 * Holds the outcome of one api call. The package-private constructor limits creation to this
 * package; fields are filled through the setters.
 */
public class ApiResult {


    /**
     * Stays 0 until setStatus is called.
     */
    private int status = 0;
    private JSONObject response = null;
    private Throwable error = null;
    /**
     * Defaults to false, so a result counts as failed unless setSuccessful(true) is called.
     */
    private boolean successful;

    ApiResult() {
    }

    /**
     * Returns the error returned by api call, null if no error occurred.
     *
     * @return Throwable
     */
    public Throwable getError() {
        return error;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Returns the json response returned by api call, null if jsonResponse is not available.
     *
     * @return JSONObject
     */
    public JSONObject getResponse() {
        return response;
    }

    /**
     * Returns the status code returned by api call.
     *
     * @return int
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns true if the api call succeeded, otherwise false.
     *
     * @return boolean
     */
    public boolean isSuccessful() {
        return successful;
    }

}
