package logging;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
