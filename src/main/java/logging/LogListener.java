package logging;

public interface LogListener {
    void log(LogEntry logEntry);
}
