/*
 * Operation that stores a ListenerRegistration and a LocationRequest. When run with a
 * FusedLocationService client and a task source, it calls requestLocationUpdates with both stored
 * values and that task source. Both fields are public and final, so the pair is fixed at
 * construction.
 */
package fusedlocation.internal;

import com.google.android.gms.location.LocationRequest;

public final class LocationRequestOp implements com.google.android.gms.common.api.internal.q_2 {
    public final ListenerRegistration registration;
    public final LocationRequest request;

    public LocationRequestOp(ListenerRegistration registration, LocationRequest request) {
        this.registration = registration;
        this.request = request;
    }

    @Override
    public final void a(Object client, Object taskSource) {
        ListenerRegistration registration = this.registration;
        LocationRequest request = this.request;
        FusedLocationService service = (FusedLocationService) client;
        i.c.a.b.h.j_2 source = (i.c.a.b.h.j_2) taskSource;
        // Reading FusedLocationProviderClient.API forces that class to be initialized before the
        // request is sent.
        com.google.android.gms.common.api.a api = FusedLocationProviderClient.API;
        service.requestLocationUpdates(registration, request, source);
    }
}
