package app.enrollment;

/**
 * What the card writer's DeviceManager and its card cloud client are set up with: the SDK
 * environment and region (they choose the cards host), the identity token and the organisation.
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
