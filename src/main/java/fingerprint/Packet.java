/*
 * Holds one byte array, either a command payload or a received packet.
 */
package fingerprint;

public class Packet {
    private byte[] data;

    Packet(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
