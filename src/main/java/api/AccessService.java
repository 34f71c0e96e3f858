package api;

import androidx.lifecycle.LiveData;

import java.util.List;

import callbacks.AttendanceCallback;
import callbacks.DoorCallback;
import callbacks.DoorStateCallback;
import callbacks.SuccessCallback;
import callbacks.UnlockCallback;
import model.ScannedDevice;

/** The SDK's door access: the BLE scan, opening, door state, calibration and remote unlock. */
public interface AccessService {
    void start();

    void stop();

    void pause();

    void resume();

    boolean isReady();

    boolean isScanning();

    LiveData<List<ScannedDevice>> getScannedDevices();

    void calibrate(String accessPointId, String deviceType, SuccessCallback callback);

    void openButton(String accessPointId, byte openReason, AttendanceCallback callback);

    void setDoorCallback(DoorCallback callback);

    void setDoorState(String accessPointId, byte status, DoorStateCallback callback);

    void remoteUnlock(String accessPointId, UnlockCallback callback);

    // The phone's proximity calibration, as the app's settings and door screens manage it.
    void clearCalibration();

    boolean isCalibrated();

    void cancelCalibration();

    boolean isCalibrating();
}
