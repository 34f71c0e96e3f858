package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

/** Stand-in for the SNS error of that name. */
public class InvalidParameterException extends AmazonServiceException {
    public InvalidParameterException(String message) {
        super(message);
    }
}
