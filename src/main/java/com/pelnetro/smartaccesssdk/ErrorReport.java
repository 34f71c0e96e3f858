/*
 * Map that becomes the JSON error record sent when a logged request fails: version 2, method api,
 * the timing data, the exception's JSON, an empty device serial number, the request body and the
 * request's Authorization token.
 */
package com.pelnetro.smartaccesssdk;

import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import java.util.HashMap;

import org.json.JSONObject;

class ErrorReport extends HashMap<String,Object> {

    final ResponseHandlerTask task;
    final JSONObject additionalInfo;
    final RenviniaACServiceException error;

     ErrorReport(ResponseHandlerTask task,JSONObject additionalInfo,RenviniaACServiceException error) {

        this.task = task;
        this.additionalInfo = additionalInfo;
        this.error = error;

        put("version", 2);
        put("method", "api");
        put("additionalInfo", additionalInfo);
        put("error", error.toJson());
        put("deviceSerialNumber", "");
        put("requestData", task.body);
        put("accessToken", task.authorization);

    }

}
