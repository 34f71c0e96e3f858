/*
 * Gson maps each of these four calibration RSSI values from the JSON key named in its
 * SerializedName annotation.
 */
package bluetooth.device;

import com.google.gson.annotations.SerializedName;

public class RssiCalibration
{
    @SerializedName(value = "calRxDevRssi")
    private int calRxDevRssi;

    @SerializedName(value = "calTxDevRssi")
    private int calTxDevRssi;

    @SerializedName(value = "rxRefRssi")
    private int rxRefRssi;

    @SerializedName(value = "txRefRssi")
    private int txRefRssi;

    /**
     * Gson uses this no-argument constructor. A key missing from the JSON leaves its field at 0.
     */
    public RssiCalibration()
    {
    }

    public RssiCalibration(int calRxDevRssi, int calTxDevRssi, int rxRefRssi, int txRefRssi)
    {
        this.calRxDevRssi = calRxDevRssi;
        this.calTxDevRssi = calTxDevRssi;
        this.rxRefRssi = rxRefRssi;
        this.txRefRssi = txRefRssi;
    }

    public int getCalRxDevRssi()
    {
        return this.calRxDevRssi;
    }

    public int getCalTxDevRssi()
    {
        return this.calTxDevRssi;
    }

    public int getRxRefRssi()
    {
        return this.rxRefRssi;
    }

    public int getTxRefRssi()
    {
        return this.txRefRssi;
    }
}
