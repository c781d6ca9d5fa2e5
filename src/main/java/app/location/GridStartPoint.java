package app.location;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/** A stored start point of a test grid: the fix as Gson-serialisable fields. */
public class GridStartPoint {
    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("accuracy")
    public float accuracy;

    @SerializedName("time")
    public long time;

    @SerializedName("provider")
    public String provider;

    public static GridStartPoint fromLocation(Location location) {
        GridStartPoint point = new GridStartPoint();
        point.lat = location.getLatitude();
        point.lon = location.getLongitude();
        point.accuracy = location.getAccuracy();
        point.time = location.getTime();
        point.provider = location.getProvider();
        return point;
    }

    public Location toLocation() {
        Location location = new Location(provider == null ? "grid" : provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
