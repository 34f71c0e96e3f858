package fingerprint;

/**
 * The fingerprint reader models, told apart by the serial number prefix (1015 CAMABIO, 1023 SUPREMA).
 */
public enum DeviceType {
    CAMABIO, SUPREMA
}
