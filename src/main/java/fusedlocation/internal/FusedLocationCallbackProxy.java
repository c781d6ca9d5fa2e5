/*
 * Client-side binder proxy that uses RemoteProxy's helpers and tags every request with the
 * IFusedLocationProviderCallback descriptor.
 */
package fusedlocation.internal;

import android.os.IBinder;

public final class FusedLocationCallbackProxy extends RemoteProxy implements FusedLocationCallback {
    FusedLocationCallbackProxy(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
