package app.main;

/**
 * Names the log lines of GPS attendance (AllBarriersFragment logs under its simple name).
 */
public class GpsLogger {
}
