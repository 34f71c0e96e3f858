/*
 * Converts between byte arrays and uppercase hexadecimal text, two digits per byte.
 */
package app.util;

public class HexUtils {
    public static String toHex(byte[] bytes)
    {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking maps a negative byte into 0..255, e.g. (byte)-1 becomes 255 and yields "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] fromHex(String hex)
    {
        if ((hex.length() % 2) != 0) {
            // Odd length gets a leading zero, so "ABC" decodes as 0x0A, 0xBC; non-hex characters
            // make parseInt throw NumberFormatException.
            hex = "0" + hex;
        }
        int len = hex.length()/2;
        byte[] retval = new byte[len];
        for (int i = 0; i < len; i++)
        {
            int charCount = (i * 2) + 2;
            String nextByte = hex.substring(i*2, charCount);
            retval[i] = (byte) Integer.parseInt(nextByte, 16);
        }

        return retval;
    }
}
