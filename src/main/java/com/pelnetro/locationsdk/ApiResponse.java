/*
 * Mutable result holder that ApiClient fills and passes to a ResultCallback: success flag, JSON
 * body, error and HTTP status. Until a response sets them, it has no data, no error and a status
 * of 0.
 */
package com.pelnetro.locationsdk;

import org.json.JSONObject;

public class ApiResponse {
    private boolean success;
    private JSONObject data = null;
    private Throwable error = null;
    private int statusCode = 0;

    ApiResponse() {
    }

    public Throwable getError() {
        return this.error;
    }

    public JSONObject getData() {
        return this.data;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
