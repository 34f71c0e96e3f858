package app.enrollment;

/**
 * What DeviceManager needs to reach the cards cloud: its environment and region, the access token
 * sent as Authorization, and the organisation whose card writers and cards it works on.
 */
public class EnrollmentRequest {
    private final String environment;
    private final String region;
    private final String authToken;
    private final int organisationId;

    public EnrollmentRequest(String environment, String region, String authToken, int organisationId) {
        this.environment = environment;
        this.region = region;
        this.authToken = authToken;
        this.organisationId = organisationId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRegion() {
        return region;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getOrganisationId() {
        return organisationId;
    }
}
