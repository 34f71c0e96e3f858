package mifare.reader;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads a service UUID from an advertisement: 2, 4 or 16 bytes, little-endian. The short forms
 * stand for the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
 */
final class UuidUtils {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private UuidUtils() {
    }

    static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null || (uuidBytes.length != 2 && uuidBytes.length != 4 && uuidBytes.length != 16)) {
            throw new IllegalArgumentException("uuidBytes must be 2, 4 or 16 bytes long");
        }
        ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        if (uuidBytes.length == 16) {
            return new ParcelUuid(new UUID(buffer.getLong(8), buffer.getLong(0)));
        }
        long shortUuid = uuidBytes.length == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32), BASE_UUID.getLeastSignificantBits()));
    }
}
