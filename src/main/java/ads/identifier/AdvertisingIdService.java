/*
 * Binder interface that exposes the advertising id and the limit-ad-tracking flag as remote calls.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean setLimitAdTracking(boolean limit) throws RemoteException;
}
