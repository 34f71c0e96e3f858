package app.fingerprint.sync;

/**
 * The end of an enrolment: the template data id, the reader's serial, and whether the reader holds it.
 */
public class EnrollmentResult {
    public final int templateId;
    public final String serialNumber;
    public final boolean success;

    public EnrollmentResult(int templateId, String serialNumber, boolean success) {
        this.templateId = templateId;
        this.serialNumber = serialNumber;
        this.success = success;
    }
}
