/*
 * Queues outgoing command packets and controls when the queue may send.
 */
package fingerprint;

public interface CommandSender {
    void clear();

    void enqueue(Packet data, CommandCallback callback);

    void setReady(boolean ready);
}
