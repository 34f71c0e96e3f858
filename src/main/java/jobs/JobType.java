package jobs;

/** The upload job each stored record kind asks for (values are JobIds). */
public final class JobType {
    /** SDK event logs (renvinia_event_log_data). */
    public static final int ACCESS_LOGS = JobIds.EVENT_UPLOAD_JOB_ID;
    /** Door-state records, uploaded by the sync job. */
    public static final int TIME_LOGS = JobIds.SYNC_JOB_ID;
    /** Access records, uploaded by the sync job. */
    public static final int EVENT_LOGS = JobIds.SYNC_JOB_ID;

    private JobType() {
    }
}
