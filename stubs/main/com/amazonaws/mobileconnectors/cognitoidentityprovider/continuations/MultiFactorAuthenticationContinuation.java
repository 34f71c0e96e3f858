package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/** Stand-in: the stand-in pool asks for no MFA code, so nothing continues. */
public class MultiFactorAuthenticationContinuation {
    public void continueTask() {
    }
}
