/*
 * ResultCallback that passes each n_2 result straight to the stored e_2 client's a method, with no
 * conversion or status check.
 */
package fusedlocation.internal;

final class LocationNotifier extends ResultCallback {
    final com.google.android.gms.common.api.internal.e_2 client;

    LocationNotifier(com.google.android.gms.common.api.internal.e_2 client) {
        super();
        this.client = client;
    }

    @Override
    public final void onResult(com.google.android.gms.location.n_2 result) {
        this.client.a(result);
    }
}
