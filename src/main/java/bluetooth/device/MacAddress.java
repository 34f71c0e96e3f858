/*
 * Holds a hardware address as raw bytes, either parsed from a hex string with optional colons or
 * taken directly from an array. It formats the bytes back as uppercase, colon-separated hex.
 * Equality and hashing use the byte contents.
 */
package bluetooth.device;

import java.util.Arrays;

public class MacAddress
{
    private final byte[] bytes;

    public MacAddress(String addressString)
    {
        if (addressString == null)
        {
            throw new IllegalArgumentException("Address argument cannot be null");
        }
        // Any parsing failure, such as a non-hex character, is rethrown as
        // IllegalArgumentException without the original cause.
        try
        {
            String cleaned = addressString.replace(":", "");
            this.bytes = parseHex(cleaned);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid address");
        }
    }

    public MacAddress(byte[] data)
    {
        this.bytes = data;
    }

    private String toHex(byte[] data)
    {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i)
        {
            // Masking turns a signed byte into 0 to 255. For example, 0xBC gives 188, whose high
            // nibble 11 maps to B and low nibble 12 maps to C.
            int value = data[i] & 0xFF;
            hexChars[i * 2] = digits[value >>> 4];
            hexChars[i * 2 + 1] = digits[value & 0x0F];
        }
        return new String(hexChars);
    }

    private byte[] parseHex(String hexString)
    {
        // An odd-length string gets a leading zero so it splits into whole pairs. For example,
        // "ABC" becomes "0ABC", which parses to 0x0A and 0xBC.
        String clean = hexString.length() % 2 == 0 ? hexString : "0" + hexString;
        int length = clean.length() / 2;
        byte[] out = new byte[length];
        for (int i = 0; i < length; ++i)
        {
            out[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public byte[] getBytes()
    {
        return this.bytes;
    }

    public String formatAddress()
    {
        String hex = toHex(this.bytes);
        // Inserts a colon after every pair of characters except the last, so "0ABC" becomes
        // "0A:BC".
        return hex.replaceAll("..(?!$)", "$0:");
    }

    public boolean equals(Object other)
    {
        if (other instanceof MacAddress)
        {
            return Arrays.equals(this.bytes, ((MacAddress) other).bytes);
        }
        return false;
    }

    public int hashCode()
    {
        return Arrays.hashCode(this.bytes);
    }

    public String toString()
    {
        return formatAddress();
    }
}
