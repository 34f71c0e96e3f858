/*
 * Pairs AdvertiseData with a timeout and an optional callback that runCallback invokes.
 */
package bluetooth.device;

import android.bluetooth.le.AdvertiseData;

public class AdvertiseRequest
{
    private AdvertiseData data;
    private long timeout;
    private Runnable callback;

    public AdvertiseRequest(AdvertiseData data, long timeout)
    {
        this.data = data;
        this.timeout = timeout;
    }

    public AdvertiseData getData()
    {
        return this.data;
    }

    public long getTimeout()
    {
        return this.timeout;
    }

    /**
     * Returns this, so the callback can be attached inline right after construction.
     */
    public AdvertiseRequest setCallback(Runnable runnable)
    {
        this.callback = runnable;
        return this;
    }

    /**
     * Does nothing when no callback was set.
     */
    public void runCallback()
    {
        if (this.callback != null)
        {
            this.callback.run();
        }
    }
}
