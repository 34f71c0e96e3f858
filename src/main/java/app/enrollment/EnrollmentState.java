package app.enrollment;

/**
 * Progress reported through EnrollmentListener.onStateChanged during an enrollment session.
 */
public enum EnrollmentState {
    CONNECTED,
    CARD_PLACED
}
