package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

/**
 * Builds a string map of request parameters from a calibrator's device: the serial number under
 * "deviceSerialNumber" and the model under "accessPointId".
 */
class DeviceRequestParams extends HashMap<String, String> {
    final AccessLogicMachine outer;
    final RssiCalibrator request;

    DeviceRequestParams(AccessLogicMachine outer, RssiCalibrator request) {
        super();
        this.outer = outer;
        this.request = request;

        put("deviceSerialNumber", request.getDevice().getSerialNumber());
        put("accessPointId", request.getDevice().getModel());
    }
}
