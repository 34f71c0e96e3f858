package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SNS client (a push registration service that is not rebuilt): platform
 * endpoints live in memory, one per push token, with their "Token" and "Enabled" attributes.
 */
public class AmazonSNSClient {
    private static final Map<String, Map<String, String>> ENDPOINTS = new HashMap<>();
    private String region = "us-east-1";

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        this.region = region.getName();
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, Map<String, String>> e : ENDPOINTS.entrySet()) {
                if (e.getValue().get("Token").equals(request.getToken())) {
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint "
                            + e.getKey() + " already exists with the same token, but different attributes.");
                }
            }
            String arn = "arn:aws:sns:" + region + ":000000000000:endpoint/GCM/app/" + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", request.getToken());
            attributes.put("Enabled", "true");
            ENDPOINTS.put(arn, attributes);
            return new CreatePlatformEndpointResult(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            Map<String, String> attributes = ENDPOINTS.get(request.getEndpointArn());
            if (attributes == null) {
                throw new NotFoundException("Endpoint does not exist");
            }
            return new GetEndpointAttributesResult(new HashMap<>(attributes));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            Map<String, String> attributes = ENDPOINTS.get(request.getEndpointArn());
            if (attributes == null) {
                throw new NotFoundException("Endpoint does not exist");
            }
            attributes.putAll(request.getAttributes());
        }
    }
}
