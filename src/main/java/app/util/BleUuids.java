/*
 * UUID constants parsed once at class load; serviceUuid and the three char UUIDs share every digit
 * except the four after 6f40, which run 0000 to 0003.
 */
package app.util;

import java.util.UUID;

public class BleUuids {
   public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID serviceUuid = UUID.fromString("6f400000-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID char1Uuid = UUID.fromString("6f400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID char2Uuid = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID char3Uuid = UUID.fromString("6f400003-b5a3-f393-e0a9-e50e24dcca9e");
}
