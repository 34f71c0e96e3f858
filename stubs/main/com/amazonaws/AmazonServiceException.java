package com.amazonaws;

/** Stand-in for the AWS SDK's error that a service answered with. */
public class AmazonServiceException extends AmazonClientException {
    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
