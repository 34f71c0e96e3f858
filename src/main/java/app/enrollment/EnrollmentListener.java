package app.enrollment;

public interface EnrollmentListener {
    void onStateChanged(EnrollmentState state);

    void onError(Exception exception, boolean connected);

    /**
     * Called once the card is enrolled, with the credential id read from the card.
     */
    void onCredentialId(int credentialId);
}
