/*
 * Singleton implementation of h.a whose a method ignores the given task and always returns null,
 * after reading FusedLocationProviderClient.API, which forces that class to be initialized.
 */
package fusedlocation.internal;

public final class NoOpResultConverter implements i.c.a.b.h.a {
    public static final NoOpResultConverter INSTANCE = new NoOpResultConverter();

    private NoOpResultConverter() {
        super();
    }

    @Override
    public final Object a(i.c.a.b.h.i_2 task) {
        com.google.android.gms.common.api.a api = FusedLocationProviderClient.API;
        return null;
    }
}
