/*
 * Parcelable value holding a version code, uid, package name, optional tag and module id, flags, a
 * read-only list of clients, and an optional nested LocationRequestInfo. writeToParcel emits these
 * as fields 1 to 8. ClientRequestCreator, its CREATOR, reads them back into the package-private
 * constructor. equals compares all eight fields, hashCode uses four of them, and toString builds a
 * short label from version, package, tag and module id.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.google.android.gms.common.internal.x.c_2;

import java.util.Arrays;
import java.util.List;

public final class LocationRequestInfo extends com.google.android.gms.common.internal.x.a {
    public static final Parcelable.Creator<LocationRequestInfo> CREATOR = new ClientRequestCreator();
    private final int versionCode;
    private final int uid;
    private final String packageName;
    private final String tag;
    private final String moduleId;
    private final int flags;
    private final List clients;
    private final LocationRequestInfo nested;

    static {
        // Results are discarded.
        Process.myUid();
        Process.myPid();
    }

    LocationRequestInfo(int versionCode, int uid, String packageName, String tag, String moduleId, int flags, List clients, LocationRequestInfo nested) {
        super();
        this.versionCode = versionCode;
        this.uid = uid;
        this.packageName = packageName;
        this.tag = tag;
        this.moduleId = moduleId;
        this.flags = flags;
        // copyOf gives a read-only copy, so later changes to the caller's list do not reach this
        // object. A null list, or a list with a null element, throws NullPointerException here. An
        // ImmutableList that is not partial, such as the empty default in ClientRequestCreator, is
        // kept without copying.
        this.clients = ImmutableList.copyOf(clients);
        this.nested = nested;
    }

    public final boolean equals(Object object) {
        if (object instanceof LocationRequestInfo) {
            LocationRequestInfo other = (LocationRequestInfo) object;
            // packageName is compared with equals, so it must be non-null on this side, while tag,
            // moduleId and nested may be null. uid, flags, nested and clients take part here but
            // not in hashCode; this stays consistent because equal objects still agree on the four
            // hashed fields.
            if (this.versionCode == other.versionCode && this.uid == other.uid && this.flags == other.flags && this.packageName.equals(other.packageName) && ObjectUtil.equal(this.tag, other.tag) && ObjectUtil.equal(this.moduleId, other.moduleId) && ObjectUtil.equal(this.nested, other.nested) && this.clients.equals(other.clients)) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // Hashes only versionCode (autoboxed), packageName, tag and moduleId, so objects differing
        // only in uid, flags, clients or nested share a hash but are still unequal.
        return Arrays.hashCode(new Object[]{this.versionCode, this.packageName, this.tag, this.moduleId});
    }

    public final String toString() {
        // The estimate only presizes the builder; if it is too small the builder grows, so the
        // output is unaffected.
        int capacity = this.packageName.length() + 18;
        String tag = this.tag;
        if (tag != null) {
            capacity += tag.length();
        }

        StringBuilder builder = new StringBuilder(capacity);
        builder.append(this.versionCode);
        builder.append("/");
        builder.append(this.packageName);
        if (this.tag != null) {
            builder.append("[");
            // A tag that begins with the package name is shortened to the rest. For example,
            // version 3, package pkg and tag pkg.sync print as 3/pkg[.sync].
            if (this.tag.startsWith(this.packageName)) {
                builder.append(this.tag, this.packageName.length(), this.tag.length());
            } else {
                builder.append(this.tag);
            }

            builder.append("]");
        }

        // The module id is shown only as the hex form of its String hashCode, never as the id
        // itself.
        if (this.moduleId != null) {
            builder.append("/");
            builder.append(Integer.toHexString(this.moduleId.hashCode()));
        }

        return builder.toString();
    }

    /**
     * Field numbers must match the switch in ClientRequestCreator. The position returned by c_2.a
     * is passed back to c_2.b after the last field. The incoming flags are forwarded when writing
     * the nested object.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        int start = c_2.a(dest);
        c_2.k(dest, 1, this.versionCode);
        c_2.k(dest, 2, this.uid);
        c_2.q(dest, 3, this.packageName, false);
        c_2.q(dest, 4, this.tag, false);
        c_2.k(dest, 5, this.flags);
        c_2.q(dest, 6, this.moduleId, false);
        c_2.o(dest, 7, this.nested, flags, false);
        c_2.t(dest, 8, this.clients, false);
        c_2.b(dest, start);
    }

}
