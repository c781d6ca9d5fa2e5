/*
 * Rebuilds a StatusResponse from a Parcel. It reads records until the end position, keeps the
 * Status read through Status.CREATOR for field 1, and hands every other field number to b_2.w. It
 * serves as StatusResponse.CREATOR and matches StatusResponse.writeToParcel, which writes only
 * field 1.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = com.google.android.gms.common.internal.x.b_2.x(source);
        // If field 1 never appears the response wraps a null status; if it appears more than once,
        // the last one wins.
        Status status = null;

        while (source.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.x.b_2.p(source);
            if (com.google.android.gms.common.internal.x.b_2.i(header) != 1) {
                com.google.android.gms.common.internal.x.b_2.w(source, header);
            } else {
                status = com.google.android.gms.common.internal.x.b_2.c(source, header, Status.CREATOR);
            }
        }

        com.google.android.gms.common.internal.x.b_2.h(source, end);
        return new StatusResponse(status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResponse[size];
    }
}
