/*
 * Collects the state of one scan attempt: the target ConnectedDevice, an RssiSample, a
 * five-reading RSSI window, raw data, retry count, priority, timestamp, callback, and the outcome
 * set by setResult. The window feeds lastRssi, which holds the truncated SignalStatistics.average
 * of the readings kept. getLatestRssi instead returns the newest raw reading.
 */
package bluetooth.device;

import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import app.util.SignalStatistics;

import java.util.ArrayList;

public class ScanSession
{
    private ConnectedDevice device;
    private boolean success;
    private RssiSample sample;
    private int retryCount;
    private RenviniaACServiceException error;
    private Runnable callback;
    private byte[] data;
    /**
     * Null until the first call to addSample or setLastRssi.
     */
    private Integer lastRssi;
    private long timestamp;
    private int priority;
    private ArrayList<Integer> samples;
    private int[] scanRanges;

    public ScanSession()
    {
        this.sample = new RssiSample();
        this.lastRssi = null;
        this.timestamp = 0L;
        this.scanRanges = null;
        this.samples = new ArrayList<>();
        this.error = null;
        this.priority = 0;
    }

    public Integer getLastRssi()
    {
        return this.lastRssi;
    }

    public void addSample(int rssi)
    {
        // Evicts the oldest readings so the window never holds more than five after the add.
        while (this.samples.size() >= 5)
        {
            this.samples.remove(0);
        }
        this.samples.add(rssi);
        // On every sample, the average is truncated to an int and overwrites lastRssi.
        Integer avg = (int) SignalStatistics.average(this.samples);
        this.setLastRssi(avg);
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setDevice(ConnectedDevice device)
    {
        this.device = device;
    }

    public void setLastRssi(Integer rssi)
    {
        this.lastRssi = rssi;
    }

    public void setCallback(Runnable runnable)
    {
        this.callback = runnable;
    }

    /**
     * The success flag and the error are always set together; the error is stored as given, null
     * included.
     */
    public void setResult(boolean success, RenviniaACServiceException error)
    {
        this.success = success;
        this.error = error;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public void setScanRanges(int[] ranges)
    {
        this.scanRanges = ranges;
    }

    public ConnectedDevice getDevice()
    {
        return this.device;
    }

    public void setRetryCount(int count)
    {
        this.retryCount = count;
    }

    public RssiSample getSample()
    {
        return this.sample;
    }

    /**
     * Returns this, so a priority can be chained onto construction.
     */
    public ScanSession withPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public Runnable getCallback()
    {
        return this.callback;
    }

    public Integer getLatestRssi()
    {
        // Returns the most recent raw reading, not the average, or null when no sample has been
        // added.
        if (this.samples.size() > 0)
        {
            return this.samples.get(this.samples.size() - 1);
        }
        return null;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public RenviniaACServiceException getError()
    {
        return this.error;
    }

    public boolean isSuccess()
    {
        return this.success;
    }
}
