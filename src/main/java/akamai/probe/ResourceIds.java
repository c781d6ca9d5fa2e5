/*
 * Holds one constant integer, ICON_RES_ID, assigned in the static initializer.
 */
package akamai.probe;

public final class ResourceIds {
    public static final int ICON_RES_ID;

    static {
        ICON_RES_ID = 2131230889;
    }
}
