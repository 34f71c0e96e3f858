/*
 * Link that carries frames: it writes bytes, connects, and reports the device address and the PDU
 * limit.
 */
package fingerprint;

interface Transport {
    int getMaxPduLength();

    void write(byte[] data);

    void connect();

    byte getAddress();
}
