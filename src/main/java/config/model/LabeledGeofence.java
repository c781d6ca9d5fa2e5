/*
 * Adds a text label to a Geofence, set once in the constructor; the inherited toString leaves the
 * label out.
 */
package config.model;

/**
 * labeled geofence type
 */
public class LabeledGeofence extends Geofence {

    private String label;

    public LabeledGeofence(String id, double latitude, double longitude, long radius, String label) {
        super(id, latitude, longitude, radius);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
