/*
 * Client-side binder wrapper. obtainParcel starts a request parcel with the interface token, and
 * callers write their arguments into it. transact then sends the parcel and checks the reply for a
 * remote exception.
 */
package sms.retriever;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class SmsRetrieverProxy implements IInterface
{

    private final IBinder binder;
    private final String descriptor;

    protected SmsRetrieverProxy(IBinder b, String iface)
    {
        binder = b;
        descriptor = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    @Override
    public final IBinder asBinder()
    {
        return binder;
    }

    protected final Parcel obtainParcel()
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Both parcels are recycled in finally, so the request parcel must not be used after this
     * call.
     */
    protected final void transact(int code, Parcel parcel)
    {
        try
        {
            Parcel reply = Parcel.obtain();
            try
            {
                binder.transact(code, parcel, reply, 0);
                // Rethrows any exception the remote side wrote into the reply.
                reply.readException();
                return;
            }
            finally
            {
                parcel.recycle();
                reply.recycle();
            }
        }
        catch (Throwable thrown)
        {
            // Any failure, including checked ones such as RemoteException, leaves unchanged
            // through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the original throwable propagate as it is. The RuntimeException
        // return type only exists so callers can write throw rethrow(...).
        throw (T) thrown;
    }
}
