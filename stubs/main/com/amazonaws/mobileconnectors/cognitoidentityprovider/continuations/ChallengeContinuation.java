package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a custom-auth challenge: the answer under "ANSWER" goes to the backend stand-in. */
public class ChallengeContinuation {
    private final CognitoUser user;
    private final String username;
    private final AuthenticationHandler handler;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> responses = new HashMap<>();

    public ChallengeContinuation(CognitoUser user, String username, AuthenticationHandler handler, String challengeName) {
        this.user = user;
        this.username = username;
        this.handler = handler;
        parameters.put("challengeName", challengeName);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setChallengeResponse(String name, String value) {
        responses.put(name, value);
    }

    public void continueTask() {
        user.respondToChallenge(username, responses.get("ANSWER"), handler);
    }
}
