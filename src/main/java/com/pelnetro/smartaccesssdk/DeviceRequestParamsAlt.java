package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

/**
 * Builds a string map of parameters from the calibrator's device, with its serial number under
 * "deviceSerialNumber" and its model under "accessPointId".
 */
class DeviceRequestParamsAlt extends HashMap<String, String> {
    final AccessLogicMachine outer;
    final RssiCalibrator request;

    DeviceRequestParamsAlt(AccessLogicMachine outer, RssiCalibrator request) {
        super();
        this.outer = outer;
        this.request = request;

        put("deviceSerialNumber", request.getDevice().getSerialNumber());
        put("accessPointId", request.getDevice().getModel());
    }
}
