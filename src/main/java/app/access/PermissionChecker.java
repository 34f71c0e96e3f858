/*
 * Static checks for the permissions and system services used for Bluetooth and location. Each
 * method answers from the current Android version and the given context alone, with no shared
 * state or required call order.
 */
package app.access;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    public static boolean hasBackgroundLocationPermission(Context context) {
        // The permission is named by its string, so the check compiles regardless of which
        // Manifest constants are available.
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // False on devices with no Bluetooth adapter, as well as when Bluetooth is switched off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();

    }

    public static boolean hasBluetoothPermissions(Context context) {

        boolean hasPermission = true;
        // Below Android 12 (S) this returns true without checking. From S on, scan, advertise and
        // connect must all be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasScanPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean hasAdvertisePermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
            boolean hasConnectPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            hasPermission = hasScanPermission && hasAdvertisePermission && hasConnectPermission;
        }

        return hasPermission;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        boolean isEnabled = true;
        // At API 22 and below this reports true without checking. Above it, only the network
        // provider is consulted, so GPS alone does not count as enabled.
        if (Build.VERSION.SDK_INT > 22) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return isEnabled;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }
}
