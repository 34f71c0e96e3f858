package app.enrollment;

/**
 * DeviceManager calls stop on the active session when it stops everything.
 */
abstract class SessionBase {
    abstract void start();

    abstract void stop();
}
