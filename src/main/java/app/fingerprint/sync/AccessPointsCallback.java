package app.fingerprint.sync;

import java.util.Set;

/** Delivers a set of fingerprint devices. */
public interface AccessPointsCallback {
    /**
     * Receives a Set, whereas the access-point fetch produces a List.
     */
    void onResult(Set<FingerprintDevice> accessPoints);
}
