/*
 * Created by LocationListenerStub.asInterface for binders without a local listener.
 */
package app.location;

import android.os.IBinder;

public final class LocationListenerProxy extends j3.a_2 implements LocationListener {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }
}
