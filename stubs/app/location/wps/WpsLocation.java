// Stand-in: a position fix of the vendor positioning SDK; the stand-in never produces one.
package app.location.wps;

public final class WpsLocation {
    private WpsLocation() {
    }
}
