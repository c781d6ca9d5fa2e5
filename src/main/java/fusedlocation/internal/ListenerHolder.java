/*
 * Holder that LocationCallbackWrapper registers into, reads a dispatcher from on every callback,
 * and disposes through ConnectionLostNotifier.
 */
package fusedlocation.internal;

public interface ListenerHolder {

    void register(com.google.android.gms.common.api.internal.k_2 registration);

    com.google.android.gms.common.api.internal.k_2 getDispatcher();

    void dispose();
}
