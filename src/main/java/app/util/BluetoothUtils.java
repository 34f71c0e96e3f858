/*
 * Static checks of Bluetooth and location readiness: adapter presence and state, BLE scanner and
 * advertiser, runtime permissions and the location service. Each method reads the current state on
 * every call and keeps nothing between calls. Methods that query the default adapter return false,
 * or a sentinel, when the device has none.
 */
package app.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BluetoothUtils {

   /**
    * Integer.MIN_VALUE marks a missing adapter; stateName has no case for it and gives
    * "STATE_UNKNOWN_-2147483648".
    */
   public static int getAdapterState() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            return BluetoothAdapter.getDefaultAdapter().getState();
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }

    public static String stateName(int state) {
        switch (state)
        {
            case BluetoothAdapter.STATE_TURNING_ON: {
                return "STATE_TURNING_ON";
            }
            case BluetoothAdapter.STATE_ON: {
                return "STATE_ON";
            }
            case BluetoothAdapter.STATE_TURNING_OFF: {
                return "STATE_TURNING_OFF";
            }
            case BluetoothAdapter.STATE_OFF: {
                return "STATE_OFF";
            }
            default: {
                return "STATE_UNKNOWN_" + state;
            }
        }
    }

    public static boolean hasBleFeature(Context context) {
        // Reads the declared feature list, not the adapter, so this can be true while Bluetooth is
        // off.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean hasBleAdvertiser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The advertiser is null while Bluetooth is off or when advertising is unsupported, so
        // this is false in both cases.
        boolean ret = adapter != null && adapter.getBluetoothLeAdvertiser() != null;
        return ret;
    }

    public static boolean hasBackgroundLocation(Context context) {

        // From API 29 background location is its own grant; on older releases the foreground
        // location grant covers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean ret = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return ret;
        } else {
            return hasLocationPermission(context);
        }
    }

    public static boolean supportsMultiAdvertising() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ret = adapter != null && adapter.isMultipleAdvertisementSupported();
        return ret;
    }

    public static boolean isNetworkProviderEnabled(Context context) {
        // API 23 and later check the network location provider, and a missing location service
        // gives false; older releases always report true.
        if (Build.VERSION.SDK_INT > 22) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean ret = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return ret;
        } else {
            return true;
        }
    }

    public static boolean hasBleScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is also null while Bluetooth is off, so a present but disabled adapter gives
        // false.
        boolean ret = adapter != null && adapter.getBluetoothLeScanner() != null;
        return ret;
    }

    public static boolean isLocationAvailable(Context context) {
        // Only checks that the location service exists, not that any provider is enabled.
        if (Build.VERSION.SDK_INT > 22) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean ret = locationManager != null;
            return ret;
        } else {
            return true;
        }
    }

    public static boolean isBluetoothPresent() {
       return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean hasLocationPermission(Context context) {

        // API 29 and later require fine location; older releases accept coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            boolean ret = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return ret;
        } else {
            boolean ret = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return ret;
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasBluetoothPermissions(Context context) {
        // Below API 31 these permissions are not runtime grants, so true is returned; from 31 on,
        // scan, advertise and connect must all be granted.
        if (Build.VERSION.SDK_INT < 31) { // 12 (S)
            return true;
        }

        boolean ret = ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        return ret;
    }


    public static boolean isAndroid11() {
         return Build.VERSION.SDK_INT == 30;
     }

    public static boolean isAndroid6To10() {
        // True for API levels 23 through 30 inclusive.
        return Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 31;
     }

}
