/*
 * Listener event that, when delivered, disposes the ListenerHolder of the LocationCallbackWrapper
 * it was built from; LocationCallbackWrapper.f creates it and hands it to that holder's
 * dispatcher.
 */
package fusedlocation.internal;

final class ConnectionLostNotifier implements com.google.android.gms.common.api.internal.k_2.b_2 {
    final LocationCallbackWrapper wrapper;

    @Override
    public final void a(Object listener) {
        com.google.android.gms.location.j_2 callback = (com.google.android.gms.location.j_2) listener;
        LocationCallbackWrapper.holderOf(this.wrapper).dispose();
    }

    @Override
    public final void b() {
    }

    ConnectionLostNotifier(LocationCallbackWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
