/*
 * Parses a Bluetooth LE advertising scan record, a run of length-type-data structures, into
 * service UUIDs, service data, manufacturer data, flags, transmit power and local name. The static
 * parse walks the bytes once, fills local variables and hands them to the private constructor, so
 * an instance is only ever built by parse. If any structure runs past the array or is malformed,
 * the exception is caught and a record holding only the raw bytes comes back instead. Equality and
 * hashing look at the raw bytes alone.
 */
package mifare.reader;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdvertisementData {

    /**
     * Each of these collections stays null when the record has no structure of its kind; parse
     * creates it on first use.
     */
    private final List<ParcelUuid> serviceUuids;
    private final Map<ParcelUuid, byte[]> serviceData;
    private final SparseArray<byte[]> manufacturerData;
    private final String localName;

    // Advertise flags indicating the types of advertising data mask.
    private final int advertiseFlags;

    // Transmission power level(in dB).
    private final int txPowerLevel;

    // Raw bytes of scan record.
    private final byte[] rawBytes;

    /**
     * Stores the caller's references as given, including the scan record array.
     */
    private AdvertisementData(List<ParcelUuid> serviceUuids,
                              SparseArray<byte[]> manufacturerData,
                              Map<ParcelUuid, byte[]> serviceData,
                              int advertiseFlags,
                              int txPowerLevel,
                              String localName,
                              byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.localName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.rawBytes = bytes;
    }

    /**
     * Throws IndexOutOfBoundsException when offset plus length passes the array end, and
     * NegativeArraySizeException when length is negative; parse catches both.
     */
    private static byte[] copyRange(byte[] bytes, int offset, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(bytes, offset, ret, 0, length);
        return ret;
    }

    /**
     * Returns null only for a null record; any other input yields an instance, possibly empty.
     */
    public static AdvertisementData parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        List<ParcelUuid> serviceUuids = null;
        SparseArray<byte[]> manufacturerData = null;
        Map<ParcelUuid, byte[]> serviceData = null;

        String localName = null;
        // Sentinels meaning "not present": -1 for flags and Integer.MIN_VALUE for transmit power,
        // so a real power of -1 is still distinguishable.
        int advertiseFlags = -1;
        int txPowerLevel = Integer.MIN_VALUE;

        try {
            // Loop through the advertising packet
            int currentPos = 0;

            while (currentPos < scanRecord.length) {
                // The length byte counts the type byte plus the data, read unsigned as 0 to 255.
                int length = scanRecord[currentPos++] & 0xFF;

                // A zero length ends the walk, so any bytes after it are ignored.
                if (length == 0) {
                    break;
                }

                // Example: bytes 02 01 06 give length 2, dataLength 1 and type 0x01, so the flags
                // become 6 and the position moves one byte on.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01:
                        advertiseFlags = scanRecord[currentPos] & 0xFF;
                        break;
                    // Service Class UUIDs
                    case 0x02:
                    case 0x03:
                        if (serviceUuids == null) {
                            serviceUuids = new ArrayList<>();
                        }
                        // Types 0x02 to 0x07 all add to one shared list; with 2-byte UUIDs a
                        // dataLength of 4 adds two entries.
                        parseUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 0x04:
                    case 0x05:
                        if (serviceUuids == null) {
                            serviceUuids = new ArrayList<>();
                        }
                        parseUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 0x06:
                    case 0x07:
                        if (serviceUuids == null) {
                            serviceUuids = new ArrayList<>();
                        }
                        parseUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 0x08:
                    case 0x09:
                        // Decoded with the platform default charset; if both name types appear,
                        // the later one wins.
                        localName = new String(copyRange(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A:
                        // Read signed, so a byte 0xF4 gives -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    // Service data with 16, 32 or 128 bit UUID
                    case 0x20:
                    case 0x21:
                    case 0x16:
                        // The UUID width follows the type; for example type 0x16 with dataLength 5
                        // takes a 2-byte UUID and leaves 3 bytes of data.
                        int serviceUuidLength = 2;
                        if (fieldType == 0x20) {
                            serviceUuidLength = 4;
                        } else if (fieldType == 0x21) {
                            serviceUuidLength = 16;
                        }
                        ParcelUuid serviceDataUuid = UuidUtils.parseUuidFrom(copyRange(scanRecord, currentPos, serviceUuidLength));
                        byte[] serviceDataArray = copyRange(scanRecord, currentPos + serviceUuidLength,
                                dataLength - serviceUuidLength);
                        if (serviceData == null) {
                            serviceData = new HashMap<>();
                        }
                        // A repeated UUID replaces the earlier entry.
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    // Manufacturer specific data
                    case 0xFF:
                        // The company identifier is little-endian: bytes 34 12 give 0x1234, which
                        // is 4660, and the rest of the data becomes the value.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +
                                (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = copyRange(scanRecord, currentPos + 2,dataLength - 2);

                        if (manufacturerData == null) {
                            manufacturerData = new SparseArray<>();
                        }

                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // currentPos already sits at the data start after the two header reads, so adding
                // dataLength lands on the next length byte.
                currentPos += dataLength;
            }


            return new AdvertisementData(serviceUuids, manufacturerData, serviceData,
                    advertiseFlags, txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            // Everything parsed so far is dropped, and only the raw bytes are kept.
            Log.e("ScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new AdvertisementData(null, null, null, -1,
                    Integer.MIN_VALUE, null, scanRecord);
        }
    }

    // Parse service UUIDs.
    private static int parseUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Takes one UUID per uuidLength bytes and returns the position just past the last one.
        while (dataLength > 0) {
            byte[] uuidBytes = copyRange(scanRecord, currentPos, uuidLength);
            serviceUuids.add(UuidUtils.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Returns null both when the record has no manufacturer data and when the identifier is
     * absent.
     */
    public byte[] getManufacturerData(int manufacturerId) {
        if (manufacturerData == null) {
            return null;
        }
        return manufacturerData.get(manufacturerId);
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        if (serviceDataUuid == null || serviceData == null) {
            return null;
        }
        return serviceData.get(serviceDataUuid);
    }

    /**
     * Returns the list filled by parse, or null if the record listed no UUIDs.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvertisementData that = (AdvertisementData) o;
        // Two records are equal exactly when their raw scan bytes match, even when parsing failed.
        return Arrays.equals(rawBytes, that.rawBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rawBytes);
    }
}
