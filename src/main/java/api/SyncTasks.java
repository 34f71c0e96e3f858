package api;

import callbacks.ResultCallback;

/** The SDK's background work with its backend, run by the app and by the job services. */
public interface SyncTasks {
    void pollData(ResultCallback<Void> callback);

    void syncAccessLogs(ResultCallback<Void> callback);

    void syncDoorStateLogs(ResultCallback<Void> callback);

    void syncDiagnosticLogs(ResultCallback<Void> callback);

    /** Access and door-state records. */
    void sync(ResultCallback<Void> callback);

    /** Diagnostic log files. */
    void uploadLogs(ResultCallback<Void> callback);

    /** Stored SDK event logs. */
    void uploadEvents(ResultCallback<Void> callback);

    void poll(ResultCallback<Void> callback);
}
