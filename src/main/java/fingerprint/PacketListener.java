/*
 * Receives each packet decoded from incoming frames by the channel.
 */
package fingerprint;

public interface PacketListener {
    void onPacket(Packet packet);
}
