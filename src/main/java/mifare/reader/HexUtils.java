package mifare.reader;

/**
 * Util functions to help with the conversion of byte arrays into hex and vice versa.
 */
public class HexUtils {
    /**
     * Convert an array of bytes to a hexadecimal string.
     *
     * @param raw bytes to convert
     * @return a String with the hexadecimal representation of the bytes
     */
    public static String toHex(byte[] raw){
        // Uppercase digits, two per byte: {0x0A, 0xFF} gives "0AFF".
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[raw.length * 2];
        for ( int j = 0; j < raw.length; j++ ) {
            // The mask stops sign extension: byte -1 becomes 255, which keeps v >>> 4 within
            // 0..15.
            int v = raw[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Read integer value from little endian representation of bytes.
     *
     * @param bytes byte array with integer in little endian representation
     * @return integer value
     */
    public static int bytesToIntLE(byte[] bytes) {
        int asInt = 0;
        for (int i = 0; i < bytes.length; i += 1) {
            // {0x01, 0x02} gives 0x0201 = 513, and an empty array gives 0. Java takes the shift
            // distance mod 32, so a fifth byte lands back in the lowest byte.
            asInt |= (bytes[i] & 0xFF) << (8 * i);
        }

        return asInt;
    }

    /**
     * Convert a hexadecimal string to an array of bytes.
     *
     * @param hex String with the hexadecimal representation of the bytes
     * @return byte array
     */
    public static byte[] fromHex(String hex) {
        // An odd length is padded on the left: "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int subStr = i * 2;
            // Non-hex characters throw NumberFormatException; "FF" parses to 255 and casts to byte
            // -1.
            out[i] = (byte) (Integer.parseInt(hex.substring(subStr, subStr + 2), 16));
        }
        return out;
    }
}
