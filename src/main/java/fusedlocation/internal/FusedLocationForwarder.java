/*
 * ResultCallback that forwards each result to its task source: onResult passes result.h(), a new
 * m_2 wrapping the result, and the stored taskSource to u_2.b.
 */
package fusedlocation.internal;

final class FusedLocationForwarder extends ResultCallback {
    final i.c.a.b.h.j_2 taskSource;

    FusedLocationForwarder(i.c.a.b.h.j_2 taskSource) {
        super();
        this.taskSource = taskSource;
    }

    @Override
    public final void onResult(com.google.android.gms.location.n_2 result) {
        com.google.android.gms.common.api.internal.u_2.b(result.h(), new com.google.android.gms.location.m_2(result), this.taskSource);
    }
}
