package app.enrollment;

import java.util.Set;

public interface DevicesCallback {
    /**
     * Each call receives the whole set found so far, as an unmodifiable view.
     */
    void onDevicesFound(Set<AccessPointDevice> deviceList);

    void onFailure(Exception e);
}
