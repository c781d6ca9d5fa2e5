/*
 * Implementation of com.google.android.gms.location.a that declares no members of its own.
 */
package fusedlocation.internal;

public final class LocationApiImpl implements com.google.android.gms.location.a {
}
