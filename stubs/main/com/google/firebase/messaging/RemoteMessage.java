package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a received push message: its data payload. The host builds one to deliver it. */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
