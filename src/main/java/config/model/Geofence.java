/*
 * Plain value type for a circular area, given by an id, latitude, longitude and radius and filled
 * through the four-argument constructor; it carries no Gson annotations.
 */
package config.model;

/**
 * geofence position with id and radius
 */
public class Geofence {

    private String id;
    private double latitude;
    private double longitude;
    private long radius;

    /**
     * Leaves id null and every number at zero.
     */
    public Geofence(){}

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "ExGeofence{" +
                "id='" + id + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }

    /**
     * Stores the values as given, with no range checks, so any latitude or a negative radius is
     * accepted.
     */
    public Geofence(String id, double latitude, double longitude, long radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
