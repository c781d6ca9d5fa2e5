/*
 * Base for binder service stubs. The constructor attaches this object under the given descriptor.
 * onTransact checks the caller's interface token, then passes each call to dispatchTransaction,
 * which subclasses override to handle their codes.
 */
package fusedlocation.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above IBinder.LAST_CALL_TRANSACTION (16777215) are system transactions. Binder
        // handles the ones it knows; the rest reach dispatchTransaction without an interface
        // check.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // User-range calls must carry this stub's descriptor as their interface token, or
            // enforceInterface rejects them.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.dispatchTransaction(code, data, reply, flags);
    }

    public final IBinder asBinder() {
        return this;
    }
}
