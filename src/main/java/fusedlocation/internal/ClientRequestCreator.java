/*
 * Rebuilds a LocationRequestInfo from a Parcel. createFromParcel reads records up to the end
 * position from b_2.x, puts each recognised field number 1 through 8 into a local, and passes the
 * eight values to the LocationRequestInfo constructor. newArray supplies typed arrays of the same
 * class. LocationRequestInfo.CREATOR is an instance of this class, so field 7 recurses through it
 * for the nested object.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ClientRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = com.google.android.gms.common.internal.x.b_2.x(source);
        // Starts as the shared empty list, so the constructor's ImmutableList.copyOf call has a
        // collection even when field 8 never appears.
        List clients = ImmutableList.empty();
        String packageName = null;
        String tag = null;
        String moduleId = null;
        LocationRequestInfo nested = null;
        int versionCode = 0;
        int uid = 0;
        int flags = 0;

        // The switch keys on field number, not position, so fields may arrive in any order; if a
        // number repeats, the last value read wins. The numbers match
        // LocationRequestInfo.writeToParcel; for example, 5 is flags and 6 is moduleId.
        while (source.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.x.b_2.p(source);
            switch (com.google.android.gms.common.internal.x.b_2.i(header)) {
                case 1:
                    versionCode = com.google.android.gms.common.internal.x.b_2.r(source, header);
                    break;
                case 2:
                    uid = com.google.android.gms.common.internal.x.b_2.r(source, header);
                    break;
                case 3:
                    packageName = com.google.android.gms.common.internal.x.b_2.d(source, header);
                    break;
                case 4:
                    tag = com.google.android.gms.common.internal.x.b_2.d(source, header);
                    break;
                case 5:
                    flags = com.google.android.gms.common.internal.x.b_2.r(source, header);
                    break;
                case 6:
                    moduleId = com.google.android.gms.common.internal.x.b_2.d(source, header);
                    break;
                case 7:
                    nested = com.google.android.gms.common.internal.x.b_2.c(source, header, LocationRequestInfo.CREATOR);
                    break;
                case 8:
                    clients = com.google.android.gms.common.internal.x.b_2.g(source, header, com.google.android.gms.common.d_2.CREATOR);
                    break;
                // Field numbers outside 1 to 8 go to b_2.w instead of throwing, so records this
                // switch does not know do not stop the loop.
                default:
                    com.google.android.gms.common.internal.x.b_2.w(source, header);
            }
        }

        com.google.android.gms.common.internal.x.b_2.h(source, end);
        // Argument order differs from field order: flags (field 5) comes after moduleId (field 6)
        // in this call.
        return new LocationRequestInfo(versionCode, uid, packageName, tag, moduleId, flags, clients, nested);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInfo[size];
    }
}
