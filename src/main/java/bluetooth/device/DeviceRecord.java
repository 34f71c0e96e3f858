/*
 * Describes a scanned device: identity strings, a MacAddress parsed from text, calibration
 * settings, RSSI, status flags and two sets of three samples. Most setters return this, so a
 * record can be configured in one chained expression. Two records are equal when both their
 * MacAddress and their model match. hashCode uses only the address, which stays consistent with
 * equals because equal records always share an address.
 */
package bluetooth.device;

import app.accessconfig.ProximitySettings;

public class DeviceRecord
{
    private String name;
    private String serialNumber;
    private String model;
    private String firmwareVersion;
    private MacAddress address;
    private ProximitySettings calibrationModel;
    private String calibrationSource;
    private String label;
    private int rssi;
    private boolean active;
    private boolean connectable;
    private boolean connected;
    private boolean scannable;
    private boolean bonded;
    private int recentOne;
    private int recentTwo;
    private int recentThree;
    private int initialOne;
    private int initialTwo;
    private int initialThree;
    /**
     * Boxed, so it stays null until setTxPower gives it a value.
     */
    private Integer txPower;
    private long timestamp;

    /**
     * Mind the parameter order: model comes before serialNumber. MacAddress parses the address
     * string and throws IllegalArgumentException when it is null or not valid hex.
     */
    public DeviceRecord(String name, String model, String serialNumber, String macAddress, String firmwareVersion)
    {
        // RSSI starts at -127 and calibrationSource at a preset string until their setters run.
        this.rssi = -127;
        this.calibrationSource = "calibrated_over_default";
        this.name = name;
        this.serialNumber = serialNumber;
        this.model = model;
        this.address = new MacAddress(macAddress);
        this.firmwareVersion = firmwareVersion;
    }

    public int getRecentAverage()
    {
        // Integer division truncates toward zero. For example, samples -60, -60 and -61 sum to
        // -181, which gives -60 rather than -60.33.
        return (this.recentOne + this.recentTwo + this.recentThree) / 3;
    }

    public boolean isScannable()
    {
        return this.scannable;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean isBonded()
    {
        return this.bonded;
    }

    public boolean isConnectable()
    {
        return this.connectable;
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public DeviceRecord setRssi(int rssi)
    {
        this.rssi = rssi;
        return this;
    }

    public DeviceRecord setInitialSamples(int one, int two, int three)
    {
        this.initialOne = one;
        this.initialTwo = two;
        this.initialThree = three;
        return this;
    }

    public DeviceRecord setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    public DeviceRecord setCalibrationModel(ProximitySettings model)
    {
        this.calibrationModel = model;
        return this;
    }

    public DeviceRecord setTxPower(Integer txPower)
    {
        this.txPower = txPower;
        return this;
    }

    public boolean equals(Object obj)
    {
        boolean bFlag = super.equals(obj);
        if (bFlag)
        {
            return true;
        }
        if (!(obj instanceof DeviceRecord))
        {
            return false;
        }
        DeviceRecord record = (DeviceRecord) obj;
        // Address equality compares parsed bytes. So the same hex written with or without colons,
        // or in either letter case, still matches.
        if (this.address.equals(record.address) && this.model.equals(record.model))
        {
            return true;
        }
        return false;
    }

    public DeviceRecord setCalibrationSource(String source)
    {
        this.calibrationSource = source;
        return this;
    }

    public DeviceRecord setScannable(boolean scannable)
    {
        this.scannable = scannable;
        return this;
    }

    public String getModel()
    {
        return this.model;
    }

    public int hashCode()
    {
        // Only the address is hashed, so records that differ only in model still land in the same
        // bucket, as equals requires.
        return this.address.hashCode();
    }

    public DeviceRecord setRecentSamples(int one, int two, int three)
    {
        this.recentOne = one;
        this.recentTwo = two;
        this.recentThree = three;
        return this;
    }

    public DeviceRecord setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public DeviceRecord setActive(boolean active)
    {
        this.active = active;
        return this;
    }

    public Integer getTxPower()
    {
        return this.txPower;
    }

    public DeviceRecord setBonded(boolean bonded)
    {
        this.bonded = bonded;
        return this;
    }

    public String getCalibrationSource()
    {
        return this.calibrationSource;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public DeviceRecord setConnectable(boolean connectable)
    {
        this.connectable = connectable;
        return this;
    }

    public DeviceRecord setConnected(boolean connected)
    {
        this.connected = connected;
        return this;
    }

    public String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public String describe()
    {
        // Returns the name followed by the colon-separated address in square brackets.
        String addrString = this.address.formatAddress();
        return this.name + "[" + addrString + "]";
    }

    public MacAddress getAddress()
    {
        return this.address;
    }

    public int getRssi()
    {
        return this.rssi;
    }

    public ProximitySettings getCalibrationModel()
    {
        return this.calibrationModel;
    }

    public int getInitialAverage()
    {
        // Uses the same truncating average as getRecentAverage, over the values from
        // setInitialSamples. All three default to 0, so an unset set averages to 0.
        return (this.initialOne + this.initialTwo + this.initialThree) / 3;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    public String getLabel()
    {
        return this.label;
    }
}
