package api;

import callbacks.ResultCallback;

public interface ScheduleManager {
    void checkAccess(String accessPointId, String timezoneName, boolean scheduleApplicableToAccessPoint, ResultCallback<Boolean> resultCallback);
}
