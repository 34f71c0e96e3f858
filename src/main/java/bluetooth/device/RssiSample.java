/*
 * Holds the two latest RSSI readings, a filtered value set from outside, and two unsigned bytes
 * read from a payload.
 */
package bluetooth.device;

public class RssiSample
{
    private int firstByte;
    private int secondByte;
    private int current;
    private int previous;
    private int filtered;

    public int getFiltered()
    {
        return this.filtered;
    }

    public void setFiltered(int filtered)
    {
        this.filtered = filtered;
    }

    /**
     * The array needs at least two bytes. Masking with 255 stores each byte as 0 to 255, so 0xFF
     * becomes 255 rather than -1.
     */
    public void parseBytes(byte[] data)
    {
        this.firstByte = data[0] & 255;
        this.secondByte = data[1] & 255;
    }

    public int getCurrent()
    {
        return this.current;
    }

    /**
     * Moves the current reading into previous before storing the new one.
     */
    public void pushSample(int rssi)
    {
        this.previous = this.current;
        this.current = rssi;
    }

    public int getPrevious()
    {
        return this.previous;
    }
}
