package app.weather

/**
 * A point in decimal degrees.
 */
data class GeoLocation(val latitude: Double, val longitude: Double)
