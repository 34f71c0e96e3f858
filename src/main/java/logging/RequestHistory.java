package logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The log lines written while one request was attached to the logger. */
public class RequestHistory {
    private final List<String> entries = Collections.synchronizedList(new ArrayList<>());

    void add(String line) {
        entries.add(line);
    }

    public Collection<String> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }
}
