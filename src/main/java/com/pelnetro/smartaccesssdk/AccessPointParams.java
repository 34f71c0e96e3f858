/*
 * Builds a string map of request parameters from an access request: the credential's serial number
 * under "deviceSerialNumber" and its model under "accessPointId".
 */
package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

class AccessPointParams extends HashMap<String, String> {
    final AccessLogicMachine outer;
    final AccessRequest request;

    AccessPointParams(AccessLogicMachine outer, AccessRequest request) {
        super();
        this.outer = outer;
        this.request = request;

        put("deviceSerialNumber", request.getCredential().getSerialNumber());
        put("accessPointId", request.getCredential().getModel());
    }
}
