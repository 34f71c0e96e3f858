package com.amazonaws.services.sns.model;

import java.util.Map;

/** Stand-in for the SNS result of that name. */
public class GetEndpointAttributesResult {
    private final Map<String, String> attributes;

    public GetEndpointAttributesResult(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
