/*
 * Singleton operation: given a FusedLocationService client and a task source, it calls
 * flushLocations with the value built by a fresh i_2.a and that same task source.
 */
package fusedlocation.internal;

public final class FlushLocationsOp implements com.google.android.gms.common.api.internal.q_2 {
    public static final FlushLocationsOp INSTANCE = new FlushLocationsOp();

    /**
     * The private constructor keeps INSTANCE as the only instance.
     */
    private FlushLocationsOp() {
        super();
    }

    @Override
    public final void a(Object client, Object taskSource) {
        FusedLocationService service = (FusedLocationService) client;
        i.c.a.b.h.j_2 source = (i.c.a.b.h.j_2) taskSource;
        service.flushLocations(new com.google.android.gms.location.i_2.a().a(), source);
    }
}
