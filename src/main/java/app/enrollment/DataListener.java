package app.enrollment;

/**
 * Receives outgoing command bytes, which CardReader writes to the selected device.
 */
public interface DataListener {
    void onData(byte[] data);
}
