package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/** Stand-in for a remembered Cognito device; the stand-in remembers none (always null). */
public class CognitoDevice {
}
