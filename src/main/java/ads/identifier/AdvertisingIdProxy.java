/*
 * Client-side proxy for the advertising-id service. Each call builds a token-stamped request and
 * transacts with a fixed code: 1 for the id, 2 for limit tracking. It then reads one value from
 * the reply and recycles it.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends AdvertisingIdBinderBase implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setLimitAdTracking(boolean limit) throws RemoteException {
        Parcel data = createRequestParcel();
        // Always sends true; the argument is ignored
        ParcelHelper.writeBoolean(data, true);
        Parcel reply = transactAndRead(2, data);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel reply = transactAndRead(1, createRequestParcel());
        // A null string written by the service comes back as null.
        String result = reply.readString();
        reply.recycle();
        return result;
    }
}
