package app.enrollment;

public final class ResourceIds {
    /**
     * String resource used as the no-response message when fetching access points.
     */
    public static final int networkErrorStringId = 2131755991;
}
