package logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One log line; toString is the line written to the debug file. */
public class LogEntry {
    private final long time;
    private final String tag;
    private final LogLevel level;
    private final String message;

    public LogEntry(long time, String tag, LogLevel level, String message) {
        this.time = time;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    @Override
    public String toString() {
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
        return at + " " + level + "/" + tag + ": " + message;
    }
}
