/*
 * Converts a MAC address between text and bytes. The string constructor strips colons and parses
 * hex pairs, and the formatters write uppercase hex back, either plain or colon-separated.
 * Equality and hashing compare byte contents.
 */
package app.ble;

import java.util.Arrays;

public class MacAddress {
    private final byte[] bytes;
    /**
     * Null is rejected up front, and any parse failure, such as a non-hex character, becomes
     * IllegalArgumentException. The byte count is not checked, so "AABB" yields two bytes.
     */
    public MacAddress(String address) {
        if (address == null)
            throw new IllegalArgumentException("Address argument cannot be null");

        try {
            address = address.replace(":", "");
            bytes = parseHex(address);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid address");
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through here.
     */
    public MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    private String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            // High nibble first, then low nibble, so 0x0A is written as "0A".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private byte[] parseHex(String s) {
        // An odd length gets a leading zero, so "ABC" parses as 0x0A, 0xBC.
        if (s.length() % 2 != 0) s = "0" + s;
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int start = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(start, start + 2), 16);
        }
        return data;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toHexString() {
        return toHex(bytes);
    }

    public String toColonString() {
        // Inserts a colon after every two characters except the last pair, so "AABBCC" becomes
        // "AA:BB:CC".
        return toHex(bytes).replaceAll("..(?!$)", "$0:");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MacAddress)) return false;
        return Arrays.equals(bytes, ((MacAddress)o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toColonString();
    }
}
