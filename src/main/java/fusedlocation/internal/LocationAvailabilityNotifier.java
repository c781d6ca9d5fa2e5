/*
 * Event that LocationCallbackWrapper.F hands to the dispatcher; delivering it to a j_2 listener
 * calls the listener's a with the captured LocationAvailability, and its b does nothing.
 */
package fusedlocation.internal;

import com.google.android.gms.location.LocationAvailability;

final class LocationAvailabilityNotifier implements com.google.android.gms.common.api.internal.k_2.b_2 {
    final LocationAvailability availability;

    @Override
    public final void a(Object listener) {
        ((com.google.android.gms.location.j_2) listener).a(this.availability);
    }

    @Override
    public final void b() {
    }

    LocationAvailabilityNotifier(LocationCallbackWrapper wrapper, LocationAvailability availability) {
        this.availability = availability;
    }
}
