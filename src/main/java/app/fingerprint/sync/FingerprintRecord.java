package app.fingerprint.sync;

/**
 * One enrolled finger of an accessor: the template data id and the finger's name.
 */
public class FingerprintRecord {
    private final int templateDataId;
    private final int accessorId;
    private final int orgId;
    private final String templateName;

    public FingerprintRecord(int templateDataId, int accessorId, int orgId, String templateName) {
        this.templateDataId = templateDataId;
        this.accessorId = accessorId;
        this.orgId = orgId;
        this.templateName = templateName;
    }

    public int getId() {
        return templateDataId;
    }

    public String getFingerName() {
        return templateName;
    }
}
