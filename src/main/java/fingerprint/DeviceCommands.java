package fingerprint;

/**
 * Builds the commands that store a synced template on the reader.
 */
public interface DeviceCommands {
    ReadCommand createCamabioRead(int credentialId, int templateDataId, byte[] data);

    ReadCommand createSupremaRead(int credentialId, int templateDataId, byte[] data);
}
