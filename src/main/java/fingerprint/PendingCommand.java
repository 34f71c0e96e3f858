/*
 * Holds one queued command: its id, payload, callback, PDU limit and remaining busy attempts.
 * MessageChannel sets the limit again when it starts sending, and decrements the attempt count on
 * each busy reply.
 */
package fingerprint;

public class PendingCommand {
    private short id;
    private Packet data;
    private CommandCallback callback;
    private int maxPduLength;
    private int remaining;

    PendingCommand(short id, Packet data, CommandCallback callback, int maxPduLength, int remaining) {
        this.id = id;
        this.data = data;
        this.callback = callback;
        this.maxPduLength = maxPduLength;
        this.remaining = remaining;
    }

    /**
     * Decrements first and returns the new count, so a starting value of 3 returns 2, 1, then 0.
     */
    public int decrementRemaining() {
        return --remaining;
    }

    public CommandCallback getCallback() {
        return callback;
    }

    public int getMaxPduLength() {
        return maxPduLength;
    }

    public Packet getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public void setMaxPduLength(int maxPduLength) {
        this.maxPduLength = maxPduLength;
    }
}
