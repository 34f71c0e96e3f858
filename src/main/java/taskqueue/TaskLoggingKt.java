/*
 * Formats task log lines and durations. log delegates to logTask, which writes the queue's f()
 * value, the left-padded prefix and the task name as one line. formatDuration renders nanoseconds
 * for such lines.
 */
package taskqueue;

import b9.f_2;
import taskqueue.d_2;
import taskqueue.e_2;

import java.util.Arrays;

public final class TaskLoggingKt {

    public static final void log(Task task, d_2 queue, String prefix) {
        logTask(task, queue, prefix);
    }

    /**
     * Formats a duration in nanoseconds, rounded to whole seconds, milliseconds or
     * microseconds and padded to six characters.
     */
    public static final String formatDuration(long value) {
        String str;
        // Offsets round half away from zero before the truncating division, and each limit sits
        // where rounding would reach 1000 of the smaller unit: 999499 gives "999 µs", 999500 gives
        // "1 ms", and -1500000 gives "-2 ms".
        if (value <= -999500000L) {
            str = ((value - 500000000L) / 1000000000L) + " s ";
        } else if (value <= -999500L) {
            str = ((value - 500000L) / 1000000L) + " ms";
        } else if (value <= 0L) {
            str = ((value - 500L) / 1000L) + " \u00b5s";
        } else if (value < 999500L) {
            str = ((value + 500L) / 1000L) + " \u00b5s";
        } else if (value < 999500000L) {
            str = ((value + 500000L) / 1000000L) + " ms";
        } else {
            str = ((value + 500000000L) / 1000000000L) + " s ";
        }
        // Left-pads to six characters, so "2 ms" becomes "  2 ms".
        String formatted = String.format("%6s", Arrays.copyOf(new Object[]{str}, 1));
        f_2.d(formatted, "java.lang.String.format(format, *args)");
        return formatted;
    }

    private static final void logTask(Task task, d_2 queue, String prefix) {
        String format = String.format("%-22s", Arrays.copyOf(new Object[]{prefix}, 1));
        f_2.d(format, "java.lang.String.format(format, *args)");
        e_2.j.a().fine(queue.f() + ' ' + format + ": " + task.getName());
    }
}
