/*
 * Picks at most one indoor environment from groups of beacon readings keyed by environment id.
 * Signal thresholds and confidences come from XpsConfig, while the caller supplies count limits as
 * Thresholds and chooses whether venue or floor strengths are judged. Groups are scored in map key
 * order. A line-of-sight group outranks one with many high-confidence readings, which outranks one
 * with merely enough readings. The winner carries its tier's confidence; null means no group
 * qualified or the evidence was ambiguous.
 */
package indoor;

import logging.Log2;

import wps.api.XpsConfig;

import java.util.List;
import java.util.Map;

public abstract class IndoorDetector {

  public static enum EnvironmentType {
    VENUE, FLOOR,
  }

  /**
   * Counts are compared with a strict greater-than, so a minimum of 2 needs at least 3 matching
   * readings.
   */
  public static class Thresholds {
    public final int maxEnvironments;
    public final int minBeaconsSingleEnv;
    public final int minBeacons;
    public final int minBeaconsLos;

    public Thresholds(int minBeacons, int minBeaconsSingleEnv, int minBeaconsLos, int maxEnvironments) {
      this.minBeacons = minBeacons;
      this.minBeaconsSingleEnv = minBeaconsSingleEnv;
      this.minBeaconsLos = minBeaconsLos;
      this.maxEnvironments = maxEnvironments;
    }
  }

  public static class IndoorEnvironment {
    public final Long environmentId;
    public final float confidence;

    IndoorEnvironment(Long environmentId, float confidence) {
      this.environmentId = environmentId;
      this.confidence = confidence;
    }
  }

  private static final Log2 log = Log2.getLogger("WPS.API.IndoorDetermination");
  /**
   * These constants are read once when the class loads, so later configuration changes are not
   * seen here.
   */
  private static final float losRssiThreshold = XpsConfig.getBeaconHConfThresholdHigh();
  public static final float hconfRssiThreshold = XpsConfig.getBeaconHConfThresholdLow();

  private static final float losConfidence = XpsConfig.getIndoorLosEnvConfidence();
  private static final float venueConfidence = XpsConfig.getIndoorHConfEnvConfidence();
  private static final float hconfConfidence = XpsConfig.getIndoorMultiEnvHConf();
  private static final float defaultConfidence = XpsConfig.getIndoorEnvInConf();
  private static final float inConfidence = XpsConfig.getIndoorMultiEnvInConf();

  public static <T extends BeaconReading> IndoorEnvironment determine(Thresholds thresholds, Map<Long, List<T>> groups, EnvironmentType envtype) {
    if (groups.isEmpty()) {
      log.debug("no beacon groups to determine indoor");
      return null;
    }

    if (log.isDebugEnabled()) {
      log.debug("determining indoor %s for %d beacon groups", envtype, groups.size());
      log.debug("minBeacons=%d, minBeaconsSingleEnv=%d, minBeaconsLos=%d, maxEnv=%d", thresholds.minBeacons, thresholds.minBeaconsSingleEnv, thresholds.minBeaconsLos, thresholds.maxEnvironments);
    }

    // only if not more than the max number of environments
    if (groups.size() > thresholds.maxEnvironments) {
      log.warn("too many indoor environments (beacon groups): %d", groups.size());
      return null;
    }

    Long locationId = null;

    // multiple environments
    final int minBeacons = groups.size() > 1 ? thresholds.minBeacons : thresholds.minBeaconsSingleEnv;
    int numLosEnvironments = 0;
    float confidence = 0;
    int bestNumHconfs = 0;
    int bestNumIns = 0;
    // Ties within a tier keep the earlier group in key order, because a later group must strictly
    // exceed the best count so far.
    for (Long id : groups.keySet()) {
      List<T> group = groups.get(id);

      int numLows = group.size();
      int numHconfs = 0;
      int numlos = 0;
      for (T r : group) {
        final float rssi = rssiFor(r, envtype);
        // A reading counts toward LoS only if it reports line of sight and also exceeds the LoS
        // threshold; the same reading may count as high confidence too.
        if (r.isLineOfSight() && rssi > losRssiThreshold) {
          numlos++;
        }
        if (rssi > hconfRssiThreshold) {
          numHconfs++;
        }
      }

      if (log.isDebugEnabled()) {
        log.debug("environment #%d: %d total, %d LoS, %d HConf beacons", id, numLows, numlos, numHconfs);
      }

      // After an LoS group is found, later groups without LoS fall to the skip branch, so only a
      // second LoS group can change the outcome, and that returns null.
      if (numlos > thresholds.minBeaconsLos) {
        if (numLosEnvironments > 0) {
          log.warn("more than one LoS environment found");
          return null;
        }

        confidence = losConfidence;

        numLosEnvironments++;
        locationId = id;
        log.debug("found LoS environment: #%d", id);
        continue;
      } else if (numLosEnvironments == 0 && numHconfs > minBeacons) {

        // confidence drops as soon as more than one environment qualifies
        confidence = bestNumHconfs > 0 ? hconfConfidence : venueConfidence;

        // update: only highest count of high confidence RSSIs in best indoor group
        if (numHconfs <= bestNumHconfs) {
          // Confidence was already lowered above even though this group loses, so any second
          // qualifying group drops the result to the multi-environment value.
          continue;
        }

        // Example with minBeacons 2: group A has 4 readings, 3 of them high-confidence, and B has
        // 5 readings with 4. A wins first at venueConfidence, then B replaces it at
        // hconfConfidence.
        log.debug("found HConf environment: #%d", id);
        bestNumHconfs = numHconfs;
      } else if (numLosEnvironments == 0 && bestNumHconfs == 0 && numLows > minBeacons) {
        confidence = bestNumIns > 0 ? inConfidence : defaultConfidence;

        if (numLows <= bestNumIns) {
          continue;
        }

        log.debug("found IN environment: #%d", id);
        bestNumIns = numLows;
      } else {
        log.debug("skipping environment: #%d", id);
        continue;
      }

      locationId = id;
    }

    if (locationId == null) {
      log.debug("failed to determine indoor environment");
      return null;
    }

    log.debug("determined indoor environment: #%d @%.2f", locationId, confidence);
    return new IndoorEnvironment(locationId, confidence);
  }

  /**
   * A null envtype makes the switch itself throw NullPointerException before the final throw is
   * reached.
   */
  private static float rssiFor(BeaconReading reading, EnvironmentType envtype) {
    switch (envtype) {
      case VENUE:
        return reading.getVenueRssi();

      case FLOOR:
        return reading.getFloorRssi();
    }

    throw new IllegalArgumentException("Unknown environment type: " + envtype);
  }
}
