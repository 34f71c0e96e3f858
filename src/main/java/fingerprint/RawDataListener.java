/*
 * Receives raw incoming bytes; MessageChannel implements it to parse frames.
 */
package fingerprint;

interface RawDataListener {
    void onRawData(byte[] data);
}
