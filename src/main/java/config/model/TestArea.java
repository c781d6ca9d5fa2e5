/*
 * Circle read by Gson from a job's testAreas list, with the same fields and shape as IgnoreArea; a
 * missing key leaves its number at zero.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestArea {

    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    @SerializedName("radius")
    @Expose
    private long radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }
}
