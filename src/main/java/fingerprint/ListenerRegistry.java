/*
 * Adds and removes listeners for decoded packets, or drops them all.
 */
package fingerprint;

public interface ListenerRegistry {
    void removeListener(PacketListener listener);

    void addListener(PacketListener listener);

    void clear();
}
