/*
 * Names the stages a fingerprint scan passes through, from connecting to writing an image, each
 * with fixed status text; SyncCallback.onStateChanged delivers these values to the flow's
 * listener.
 */
package app.fingerprint.sync;

/** Scanner states, each with a human-readable status message. */
public enum ScanState {
    CONNECTING("Connecting..."),
    CONNECTED("Connected. Initiating process..."),
    WAITING_INPUT_FIRST_TIME("Waiting input fingerprint for first time..."),
    WAITING_INPUT_SECOND_TIME("Waiting input fingerprint for second time..."),
    WAITING_INPUT_THIRD_TIME("Waiting input fingerprint for third time..."),
    WAITING_LIFT_FINGER("Lift finger."),
    SCANNING_FIRST_TIME("Scanning finger for first time..."),
    SCANNING_SECOND_TIME("Scanning finger for second time..."),
    BAD_QUALITY_AWAITING_RETRY("Finger was not placed properly. Please try again."),
    READING_IMAGE("Reading image..."),
    WRITING_IMAGE("Writing image...");

    /**
     * Set once per constant by the constructor, so each state's text is fixed when the enum loads.
     */
    private final String message;

    ScanState(String message) {
        this.message = message;
    }

}
