/*
 * Receives enrollment state changes, then either the final credential id or the failure.
 */
package app.enrollment;

public interface EnrollmentListener2 {
    void onStateChanged(EnrollmentState state);

    void onComplete(int credentialId);

    void onFailure(Exception e);
}
