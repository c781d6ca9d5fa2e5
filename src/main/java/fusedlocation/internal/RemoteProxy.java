/*
 * Base for binder client proxies. A subclass starts a request with obtainRequestParcel, which
 * writes the interface descriptor first, then adds its arguments. It then calls transactForReply
 * when it needs the reply, or transactVoid when it does not. Both helpers transact synchronously
 * with flags 0, call readException so a remote failure is rethrown here, and recycle the request
 * parcel in every case.
 */
package fusedlocation.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * The caller owns the returned reply and must recycle it. If a RuntimeException occurs, such
     * as one rethrown by readException, the reply is recycled before the exception propagates.
     */
    protected final Parcel transactForReply(int code, Parcel data) {
        Parcel reply;
        try {
            reply = Parcel.obtain();

            try {
                this.remote.transact(code, data, reply, 0);
                reply.readException();
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        } catch (RemoteException e) {
            // The RemoteException is rethrown as-is, not wrapped, even though the method declares
            // no checked exceptions.
            throw sneakyThrow(e);
        }

        return reply;
    }

    /**
     * Both parcels are recycled whether or not the call fails, so callers must not use data after
     * this returns.
     */
    protected final void transactVoid(int code, Parcel data) {
        Parcel reply;
        try {
            reply = Parcel.obtain();

            try {
                this.remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }

        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    public final IBinder asBinder() {
        return this.remote;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is never checked at run time, so the original exception is
        // what escapes; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
