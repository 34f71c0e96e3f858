/*
 * Base for in-process LocationCallback binder objects. asInterface returns the local
 * LocationCallback registered under the ILocationCallback descriptor, or wraps a remote binder in
 * LocationCallbackProxy. i dispatches by transaction code: 1 reads a LocationResult and calls
 * onLocationResult, 2 reads a LocationAvailability and calls onLocationAvailability, and 3 calls
 * onComplete.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class LocationCallbackStub extends j3.e_2 implements LocationCallback {
    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    public static LocationCallback asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        return queryLocalInterface instanceof LocationCallback ? (LocationCallback) queryLocalInterface : new LocationCallbackProxy(iBinder);
    }

    @Override
    protected final boolean i(int code, Parcel parcel1, Parcel parcel2, int n) {
        if (code == 1) {
            LocationResult locationResult = (LocationResult)j3.o_2.a(parcel1, LocationResult.CREATOR);
            j3.o_2.b(parcel1);
            onLocationResult(locationResult);
        } else if (code == 2) {
            LocationAvailability locationAvailability = (LocationAvailability)j3.o_2.a(parcel1, LocationAvailability.CREATOR);
            j3.o_2.b(parcel1);
            onLocationAvailability(locationAvailability);
        } else {
            // Any other code returns false without calling a callback.
            if (code != 3) return false;
            onComplete();
        }
        return true;
    }
}
