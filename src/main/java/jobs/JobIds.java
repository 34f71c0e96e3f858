package jobs;

/** Ids of RenviniaACJobService's jobs. */
public final class JobIds {
    public static final int SYNC_JOB_ID = 7301;
    public static final int LOG_UPLOAD_JOB_ID = 7302;
    public static final int EVENT_UPLOAD_JOB_ID = 7303;
    /** PollingJobService. */
    public static final int POLL_JOB_ID = 7304;

    private JobIds() {
    }
}
