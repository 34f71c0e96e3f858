/*
 * Orders strings so that runs of digits compare by numeric value and other runs compare
 * case-insensitively, putting "file9" before "file10". compare walks both strings in step and uses
 * chunkAt to cut each one into its next maximal digit or non-digit run. It compares each pair of
 * runs and returns at the first difference, with stripLeadingZeros and isDigit serving the numeric
 * case.
 */
package app.access;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator<String> {

    /**
     * Returns the maximal run starting at startIndex whose characters are all digits or all
     * non-digits, so "ab12c" at index 0 gives "ab". startIndex must be below maxLength.
     */
    private final String chunkAt(String value, int maxLength, int startIndex) {
        StringBuilder chunk = new StringBuilder();
        char c = value.charAt(startIndex);
        chunk.append(c);
        boolean wasDigit = isDigit(c);
        int i = startIndex + 1;

        while (i < maxLength) {
            c = value.charAt(i);
            if (wasDigit) {
                if (!isDigit(c)) break;
            } else {
                if (isDigit(c)) break;
            }

            i++;
            chunk.append(c);
        }

        return chunk.toString();
    }

    private String stripLeadingZeros(String value) {
        String result = value;

        // Keeps at least one character, so "000" becomes "0" and an all-zero run still compares as
        // zero.
        while ((result.length() > 1) && (result.charAt(0) == '0')) {
            result = result.substring(1);
        }

        return result;
    }

    private final boolean isDigit(char c) {
        return ( ( c >= '0' ) && ( c <= '9' ) );
    }

    @Override
    public int compare(String string1, String string2) {
        // If either string is null, the pair counts as equal.
        if ((string1 != null) && (string2 != null)) {
            int index1 = 0;
            int string1Length = string1.length();

            int index2 = 0;
            int string2Length = string2.length();
            while ((index1 < string1Length)
                    && (index2 < string2Length)) {

                String chunk1 = chunkAt(string1, string1Length, index1);
                index1 += chunk1.length();

                String chunk2 = chunkAt(string2, string2Length, index2);
                index2 += chunk2.length();

                int result = 0;
                if (isDigit(chunk1.charAt(0)) &&
                        isDigit(chunk2.charAt(0))) {
                    chunk1 = stripLeadingZeros(chunk1);
                    chunk2 = stripLeadingZeros(chunk2);

                    // Once leading zeros are stripped, a longer digit run is a larger number: "9"
                    // against "10" gives 1 - 2 = -1. Runs of equal length fall back to character
                    // order, which matches numeric order.
                    result = chunk1.length() - chunk2.length();
                    if (result == 0) {
                        for (int i = 0; i < chunk1.length(); i++) {
                            result = chunk1.charAt(i) - chunk2.charAt(i);
                            if (result != 0) break;
                        }
                    }
                } else {
                    // Reached when either run is not digits, so a digit run against a letter run
                    // compares character by character.
                    result = chunk1.compareToIgnoreCase(chunk2);
                }

                if (result != 0) return result;
            }

            // Every compared run matched, so the shorter string sorts first: "a7" against "a007"
            // ties numerically and returns 2 - 4 = -2.
            return string1Length - string2Length;
        }

        return 0;
    }
}
