package app.fingerprint.sync;

/**
 * A template to store on a reader: its number there (credential id), its data id and its bytes.
 */
public class SyncTemplate {
    private final int credentialId;
    private final int templateDataId;
    private final byte[] templateData;

    public SyncTemplate(int credentialId, int templateDataId, byte[] templateData) {
        this.credentialId = credentialId;
        this.templateDataId = templateDataId;
        this.templateData = templateData;
    }

    public int getCredentialId() {
        return credentialId;
    }

    public int getTemplateDataId() {
        return templateDataId;
    }

    public byte[] getTemplateData() {
        return templateData;
    }
}
