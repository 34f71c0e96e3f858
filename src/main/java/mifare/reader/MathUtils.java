package mifare.reader;

import java.util.ArrayList;

/**
 * math utility methods
 */
public class MathUtils {

    /**
     * An empty list gives NaN, and the int sum can wrap around on large totals.
     */
    public static double average(ArrayList<Integer> arrayList) {
        int curSum = 0;

        // Add all values
        for (int j = 0; j < arrayList.size(); j++) {
            curSum = curSum + arrayList.get(j);
        }

        // Calculate average of the above mentioned values
        return (double) curSum / arrayList.size();
    }
}
