/*
 * Service-side binder base that registers itself under a descriptor and routes incoming
 * transactions to dispatchTransaction.
 */
package sms.retriever;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class SmsRetrieverStub extends Binder implements IInterface
{
    protected SmsRetrieverStub(String descriptor)
    {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder()
    {
        return this;
    }

    protected boolean dispatchTransaction(int transactionCode, Parcel data, Parcel reply, int flags)
    {
        // The base version throws NullPointerException, so every transaction that reaches it fails
        // unless a subclass overrides it.
        throw null;
    }

    @Override
    public final boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        // Codes above 0xffffff lie past the last user call code, so Binder handles them first.
        // Only the ones it does not handle go on to dispatchTransaction, and they skip the
        // interface check.
        if (transactionCode > 0xffffff)
        {
            if (super.onTransact(transactionCode, data, reply, flags))
            {
                return true;
            }
        } else
        {
            // User codes must carry this descriptor's interface token, or enforceInterface throws.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(transactionCode, data, reply, flags);
    }
}
