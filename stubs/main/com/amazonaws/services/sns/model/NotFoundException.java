package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

/** Stand-in for the SNS error of that name. */
public class NotFoundException extends AmazonServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
