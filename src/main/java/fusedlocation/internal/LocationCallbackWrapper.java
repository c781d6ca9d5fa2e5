/*
 * Turns each incoming callback into a notifier object and passes it to the c method of the
 * dispatcher returned by the ListenerHolder's getDispatcher. F sends a
 * LocationAvailabilityNotifier, u0 sends a LocationResultNotifier, and f sends a
 * ConnectionLostNotifier, which disposes the holder when delivered. registerListener attaches a
 * registration to the holder and returns this so calls can chain. clearListener calls a() on the
 * dispatcher.
 */
package fusedlocation.internal;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

final class LocationCallbackWrapper extends com.google.android.gms.location.b0_2 {
    private final ListenerHolder listenerHolder;

    @Override
    public final void F(LocationAvailability availability) {
        this.listenerHolder.getDispatcher().c(new LocationAvailabilityNotifier(this, availability));
    }

    @Override
    public final void f() {
        this.listenerHolder.getDispatcher().c(new ConnectionLostNotifier(this));
    }

    LocationCallbackWrapper(ListenerHolder listenerHolder) {
        super();
        this.listenerHolder = listenerHolder;
    }

    final LocationCallbackWrapper registerListener(com.google.android.gms.common.api.internal.k_2 registration) {
        this.listenerHolder.register(registration);
        return this;
    }

    @Override
    public final void u0(LocationResult result) {
        this.listenerHolder.getDispatcher().c(new LocationResultNotifier(this, result));
    }

    final void clearListener() {
        this.listenerHolder.getDispatcher().a();
    }

    /**
     * Static accessor so ConnectionLostNotifier can reach the private holder from outside the
     * class.
     */
    static ListenerHolder holderOf(LocationCallbackWrapper wrapper) {
        return wrapper.listenerHolder;
    }
}
