package app.fingerprint.sync;

/**
 * The server's answer to an enrolment: the template data id, and whether (and under which number)
 * the template goes back to the enrolling reader.
 */
public class TemplateEnrollment {
    private final boolean shouldWrite;
    private final int templateId;
    private final int templateVersion;

    public TemplateEnrollment(boolean shouldWrite, int templateId, int templateVersion) {
        this.shouldWrite = shouldWrite;
        this.templateId = templateId;
        this.templateVersion = templateVersion;
    }

    public boolean shouldWrite() {
        return shouldWrite;
    }

    public int getTemplateId() {
        return templateId;
    }

    public int getTemplateVersion() {
        return templateVersion;
    }
}
