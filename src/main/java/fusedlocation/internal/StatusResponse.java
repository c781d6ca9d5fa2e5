/*
 * Parcelable wrapper around a single Status, written as field 1 and read back by StatusCreator; h
 * returns the wrapped status.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.x.c_2;

public final class StatusResponse extends com.google.android.gms.common.internal.x.a
        implements com.google.android.gms.common.api.k_2 {

    public static final Parcelable.Creator<StatusResponse> CREATOR = new StatusCreator();
    public static final StatusResponse SUCCESS;
    private final Status status;

    static {
        // SUCCESS is one shared instance wrapping Status.t, built when the class is initialized.
        SUCCESS = new StatusResponse(Status.t);
    }

    /**
     * The status is stored as given, including the null that StatusCreator produces when field 1
     * is absent.
     */
    public StatusResponse(Status status) {
        this.status = status;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int start = c_2.a(dest);
        c_2.o(dest, 1, this.status, flags, false);
        c_2.b(dest, start);
    }

    @Override
    public final Status h() {
        return this.status;
    }
}
