package app.util;

import java.util.List;

/** Mean and spread of rssi readings. */
public final class SignalStatistics {
    private SignalStatistics() {
    }

    public static double mean(List<Integer> values) {
        if (values.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (int v : values) {
            sum += v;
        }
        return sum / values.size();
    }

    public static double average(List<Integer> values) {
        return mean(values);
    }

    public static double standardDeviation(List<Integer> values) {
        double mean = mean(values);
        double sum = 0;
        for (int v : values) {
            sum += (v - mean) * (v - mean);
        }
        return values.isEmpty() ? 0 : Math.sqrt(sum / values.size());
    }
}
