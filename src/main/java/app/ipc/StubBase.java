/*
 * Server-side binder base: onTransact screens each incoming call, then hands it to handleTransact,
 * which subclasses override to read arguments and write replies.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// 我们的IBinder用作服务方法的实现基类。
public class StubBase extends Binder implements IInterface {

    protected StubBase(String interfaceDescriptor) {
        // Registers this object under the descriptor, which getInterfaceDescriptor then returns
        // for the check in onTransact.
        this.attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    // 子类应该覆盖以处理远程调用哪些服务方法。
    protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Returning false reports the code as unknown to the caller.
        return false;
    }

    // 在此处拦截远程调用：系统事务码先交给Binder处理，其余调用先校验接口标识符。
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF are reserved for system transactions; one that Binder does not
        // handle still reaches handleTransact, without an interface check.
        if (code > 0xFFFFFF) { // 内部调用...
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Consumes the token written by the proxy's newRequest and throws SecurityException on
            // a mismatch, so argument reading starts right after it.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        // 将调用传递给子类
        return handleTransact(code, data, reply, flags);
    }
}
