/*
 * Builds a string map of request parameters from a door request: the credential's serial number
 * under "deviceSerialNumber" and its model under "accessPointId".
 */
package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

class DoorRequestParams extends HashMap<String, String> {
    final AccessLogicMachine outer;
    final DoorRequest request;

    DoorRequestParams(AccessLogicMachine outer, DoorRequest request) {
        super();
        this.outer = outer;
        this.request = request;

        put("deviceSerialNumber", request.getCredential().getSerialNumber());
        put("accessPointId", request.getCredential().getModel());
    }
}
