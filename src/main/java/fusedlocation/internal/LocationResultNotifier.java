/*
 * Event built by LocationCallbackWrapper.u0; delivering it to a j_2 listener calls the listener's
 * b with the captured LocationResult, and its own b does nothing.
 */
package fusedlocation.internal;

import com.google.android.gms.location.LocationResult;

final class LocationResultNotifier implements com.google.android.gms.common.api.internal.k_2.b_2 {
    final LocationResult result;

    @Override
    public final void a(Object listener) {
        ((com.google.android.gms.location.j_2) listener).b(this.result);
    }

    @Override
    public final void b() {
    }

    LocationResultNotifier(LocationCallbackWrapper wrapper, LocationResult result) {
        this.result = result;
    }
}
