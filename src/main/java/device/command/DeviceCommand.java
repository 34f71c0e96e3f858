/*
 * One device request: start sends its bytes, and onResponse takes the device's reply.
 */
package device.command;

public interface DeviceCommand {
    void start();

    void onResponse(byte[] val);
}
