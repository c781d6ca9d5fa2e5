/*
 * Supplies one beacon's venue and floor signal strengths and its line-of-sight flag.
 */
package indoor;

public interface BeaconReading {
  float getVenueRssi();

  float getFloorRssi();

  boolean isLineOfSight();
}
