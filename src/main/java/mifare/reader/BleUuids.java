/*
 * Holds the fixed UUIDs of the reader's GATT service, its write, notify and extra characteristics,
 * and the client configuration descriptor.
 */
package mifare.reader;

import java.util.UUID;

public class BleUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("6f400000-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("6f400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID EXTRA_CHAR_UUID = UUID.fromString("6f400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
