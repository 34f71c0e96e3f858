package com.amazonaws;

/** Stand-in for the AWS SDK's client-side error (no answer from the service). */
public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
