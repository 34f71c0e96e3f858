/*
 * Reports completion of a queued command, with an exception on failure.
 */
package fingerprint;

public interface CommandCallback {
    void onComplete(Packet data, Exception e);
}
