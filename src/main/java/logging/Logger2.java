package logging;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's log: to logcat, to the listeners (the debug file) and to attached request histories. */
public class Logger2 {
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RequestHistory> histories = new CopyOnWriteArrayList<>();

    public void log(String tag, LogLevel level, String message) {
        Log.println(Log.VERBOSE + level.ordinal(), tag, String.valueOf(message));
        LogEntry entry = new LogEntry(System.currentTimeMillis(), tag, level, message);
        for (RequestHistory history : histories) {
            history.add(entry.toString());
        }
        for (LogListener listener : listeners) {
            listener.log(entry);
        }
    }

    public void addListener(LogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    public void attachHistory(RequestHistory history) {
        histories.add(history);
    }

    /** Stops collecting into this history; its entries stay readable. */
    public void flushHistory(RequestHistory history) {
        histories.remove(history);
    }
}
