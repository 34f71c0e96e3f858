package fingerprint;

import app.fingerprint.sync.ScanState;

/**
 * Steps of an EnrollmentOperation: each prompt, the end of the scans, the template read back, or an error.
 */
public interface EnrollmentCallback {
    void onState(ScanState state);

    void onComplete();

    void onTemplate(byte[] template);

    void onError(Exception e);
}
