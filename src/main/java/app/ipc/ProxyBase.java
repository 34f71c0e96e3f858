/*
 * Client-side base for calling a remote binder: a subclass gets a request Parcel from newRequest,
 * writes its arguments, then sends it with transact to get a reply or with transactOneway to send
 * without waiting. Both send methods take over the request Parcel and recycle it, so callers must
 * not reuse it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// 作为服务的客户端使用的IInterface基类。
public class ProxyBase implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected ProxyBase(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    // 调用远程方法，并期望一个返回值。
    // 请求Parcel总会被回收；出现运行时异常时回复Parcel也会被回收。
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        // The reply is handed back to the caller, who then owns it and must recycle it after
        // reading the results.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, so the catch below also
            // covers failures reported by the remote side.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    // 以单向方式调用远程方法，不等待回复；使用传入的事务码，请求Parcel会被回收。
    protected final void transactOneway(int code, Parcel data) throws RemoteException {
        try {
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    // 创建一个写入了接口标识符的请求Parcel，参数由子类的方法填充。
    protected final Parcel newRequest() {
        final Parcel data = Parcel.obtain();
        // The token is written first because the stub side checks it before reading any arguments.
        data.writeInterfaceToken(interfaceDescriptor);
        return data;
    }
}
