/*
 * Base for a Binder client that wraps a remote IBinder. Subclasses call createRequestParcel, write
 * their arguments, then call transactAndRead, which hands back the reply parcel for them to read
 * and recycle.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdBinderBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected AdvertisingIdBinderBase(IBinder binder, String interfaceDescriptor) {
        this.remote = binder;
        // The descriptor is fixed; the argument is not used
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * The request parcel is always recycled. On success the caller owns the returned reply and
     * must recycle it. On a RuntimeException, including one raised by readException, the reply is
     * recycled before rethrowing.
     */
    protected final Parcel transactAndRead(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
