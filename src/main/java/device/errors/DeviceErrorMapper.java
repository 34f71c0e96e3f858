/*
 * Turns failures into DeviceException values. toError maps a raw fingerprint-module status to an
 * app-wide code in the 0x10xx range, per device type, and keeps the raw status as deviceStatus.
 * fromResponse turns a server JSON reply, or its absence, into a 0x20xx code. Matching statuses
 * from both modules share one code, so SUPREMA 0x28 and CAMABIO 0x0013 both give 0x1028 and
 * callers can branch on the code whatever the module.
 */
package device.errors;

import fingerprint.DeviceType;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceErrorMapper {

    public static DeviceException toError(DeviceType deviceType, int status) {
        // A null deviceType throws NullPointerException from the enum switch, and device types
        // other than the two listed throw IllegalArgumentException. Every inner case returns, so
        // the outer cases never fall through.
        switch (deviceType) {
            case SUPREMA:
                // Only the low 8 bits are compared. A status of 0x110 casts to (byte) 0x10 and
                // yields the busy error 0x1010, while deviceStatus still carries the full 0x110.
                switch ((byte) status) {
                    case (byte) 0x10:
                        return new DeviceException(0x1010, status, "Fingerprint Module is busy");
                    case (byte) 0x11:
                        return new DeviceException(0x1011, status, "Timed out waiting for response");
                    case (byte) 0x12:
                        return new DeviceException(0x1012, status, "Fingerprint module has not been initialized yet.");
                    case (byte) 0x13:
                        return new DeviceException(0x1013, status, "Fingerprint module is in bad state");
                    case (byte) 0x14: //MSG_TYPE_NOT_SUPPORTED
                        return new DeviceException(0x1014, status, "MSG_TYPE_NOT_SUPPORTED");
                    case (byte) 0x15: //MSG_TYPE_VERSION_NOT_SUPPORTED
                        return new DeviceException(0x1015, status, "MSG_TYPE_VERSION_NOT_SUPPORTED");
                    case (byte) 0x16: //MSG_TYPE_INVALID_TEMPLATE_DATA_LEN
                        return new DeviceException(0x1016, status, "MSG_TYPE_INVALID_TEMPLATE_DATA_LEN");

                    case (byte) 0x20:
                        return new DeviceException(0x1020, status, "Could not scan fingerprint");
                    case (byte) 0x21:
                        return new DeviceException(0x1021, status, "Timed out waiting for user");
                    case (byte) 0x22:
                        return new DeviceException(0x1022, status, "Bad quality image. Please try again");
                    case (byte) 0x23:
                        return new DeviceException(0x1023, status, "No more space on module");
                    case (byte) 0x24:
                        return new DeviceException(0x1024, status, "No more space for this user");
                    case (byte) 0x25:
                        return new DeviceException(0x1025, status, "The requested user id is invalid or missing");
                    case (byte) 0x26:
                        return new DeviceException(0x1026, status, "The requested user id is occupied");
                    case (byte) 0x27:
                        return new DeviceException(0x1027, status, "This finger is already enrolled on the device");
                    case (byte) 0x28:
                        return new DeviceException(0x1028, status, "Fingerprint data doesn't exist at specified location");
                    default:
                        // Unmatched statuses fall back to 0x1000 with the decimal status in the
                        // message; for example, 300 gives "Unknown status code : 300".
                        return new DeviceException(0x1000, status, "Unknown status code : " + status);
                }
            case CAMABIO:
                // Only the low 16 bits are compared here, so 0x10013 matches 0x0013.
                switch ((short) status) {
                    case (short) 0x0013:
                        return new DeviceException(0x1028, status, "Fingerprint data doesn't exist at specified location");
                    case (short) 0x0014:
                        return new DeviceException(0x1026, status, "The requested user id is occupied");
                    case (short) 0x0016:
                        return new DeviceException(0x1023, status, "No more space on module");
                    case (short) 0x0019:
                        return new DeviceException(0x1027, status, "This finger is already enrolled on the device");
                    case (short) 0x0021:
                        return new DeviceException(0x1022, status, "Bad quality image. Please try again");
                    case (short) 0x0023:
                        return new DeviceException(0x1021, status, "Timed out waiting for user");
                    case (short) 0x0030:
                        return new DeviceException(0x1031, status, "Image could not be generalised");
                    // 0x0041 and 0x0070 share a message but keep separate codes, 0x1032 and
                    // 0x1034.
                    case (short) 0x0041:
                        return new DeviceException(0x1032, status, "Fingerprint command has been cancelled");
                    case (short) 0x0060:
                        return new DeviceException(0x1025, status, "The requested user id is invalid or missing");
                    case (short) 0x0062:
                        return new DeviceException(0x1033, status, "Invalid Timeout provided");
                    case (short) 0x0070:
                        return new DeviceException(0x1034, status, "Fingerprint command has been cancelled");
                    default:
                        return new DeviceException(0x1000, status, "Unknown status code : " + status);
                }
            default:
                throw new IllegalArgumentException("Device type not supported");
        }
    }

    public static DeviceException fromResponse(JSONObject jsonObject) {
        // A null reply is treated as no server contact: code 0x2001 with status 0.
        if(jsonObject == null) {
            return new DeviceException(0x2001, 0, "Could not contact server. Please check your internet connection and try again.");
        }

        try {
            // Expects "message" to be an object holding errorCode and errorMessage. optInt and
            // optString give 0 and an empty message when a key is absent. For example,
            // {"message":{"errorCode":5,"errorMessage":"Denied"}} gives 0x2000 with status 5 and
            // message "Denied".
            JSONObject errorObject = jsonObject.getJSONObject("message");
            int errorCode = errorObject.optInt("errorCode");
            String message = errorObject.optString("errorMessage");

            return new DeviceException(0x2000, errorCode, message);
        } catch (JSONException ex) {
            // Reached when "message" is missing or is not an object. A plain string such as
            // {"message":"Denied"} gives code 0x2000, status 0 and message "Denied"; a missing key
            // gives an empty message.
            String message = jsonObject.optString("message");
            return new DeviceException(0x2000, 0, message);
        }
    }
}
