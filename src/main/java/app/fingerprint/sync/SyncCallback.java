package app.fingerprint.sync;

/** Enrollment-flow progress and completion callback. */
public interface SyncCallback {
    /**
     * Progress arrives as ScanState values; results and failures each have their own method.
     */
    void onStateChanged(ScanState state);
    void onResult(EnrollmentResult result);
    void onFailure(Exception e);
}
