/*
 * Holds a MAC address as raw bytes. It can be built from a hex string, with or without colons, or
 * from a byte array, and prints back as uppercase colon-separated hex. Equality and hashCode
 * compare byte contents, so two instances built from "aa:bb" and "AABB" are equal.
 */
package bluetooth;

import java.util.Arrays;

public class MacAddress {
    private final byte[] address;

    /**
     * Colons are stripped before parsing. Any parse error is rethrown as
     * IllegalArgumentException("Invalid address"). No length is enforced: "AA:BB:0C" gives three
     * bytes AA BB 0C.
     */
    public MacAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Address argument cannot be null");
        }
        try {
            address = address.replace(":", "");
            this.address = parseHex(address);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid address");
        }
    }

    /**
     * The array is stored as given.
     */
    public MacAddress(byte[] address) {
        this.address = address;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, e.g. 0x0C gives "0C".
     */
    private String toHex(byte[] bytes) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            result[i * 2] = hexChars[value >>> 4];
            result[i * 2 + 1] = hexChars[value & 0x0F];
        }
        return new String(result);
    }

    private byte[] parseHex(String address) {
        byte[] ret;
        // For example, "ABC" becomes "0ABC" and parses to 0x0A, 0xBC.
        if (address.length() % 2 != 0) {
            // To make length of address even
            address = "0" + address;
        }
        ret = new byte[address.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            String part = address.substring(i * 2, i * 2 + 2);
            // Each two-character slice is parsed as base 16 and narrowed to a byte, so "FF"
            // becomes -1 as a signed byte.
            ret[i] = (byte) Integer.parseInt(part, 16);
        }
        return ret;
    }

    public byte[] getBytes() {
        return address;
    }

    public String toColonString() {
        // The regex adds a colon after every pair except the last: "AABBCC" becomes "AA:BB:CC".
        return toHex(address).replaceAll("..(?!$)", "$0:");
    }

    /**
     * Any object that is not a MacAddress is unequal. Otherwise the byte contents are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MacAddress) {
            MacAddress address = (MacAddress) obj;
            return Arrays.equals(this.address, address.address);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return toColonString();
    }
}
