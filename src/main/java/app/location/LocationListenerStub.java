/*
 * Base for in-process LocationListener binder objects. asInterface returns the local
 * LocationListener registered under the ILocationListener descriptor and otherwise wraps the
 * binder in LocationListenerProxy.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;

public abstract class LocationListenerStub extends j3.e_2 implements LocationListener {
    protected LocationListenerStub() {
        // Passes its descriptor string, as LocationCallbackStub does.
        super("com.google.android.gms.location.ILocationListener");
    }

    public static LocationListener asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        return queryLocalInterface instanceof LocationListener ? (LocationListener) queryLocalInterface : new LocationListenerProxy(iBinder);
    }
}
