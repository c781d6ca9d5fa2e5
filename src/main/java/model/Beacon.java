/*
 * Models an observed beacon whose ordering, equality and hash code all derive from its group, with
 * a text form showing group, signal strength and sample time.
 */
package model;

import java.util.Comparator;
import java.util.Locale;

import sensor.LocationInfo;
import sensor.Observation;
import sensor.TimeFormat;

public class Beacon implements Comparable<Beacon>, Observation {
  private int rssi;
  private LocationInfo sample;

  // ordered by group
  public static final Comparator<Beacon> comparator = new Comparator<Beacon>() {
    @Override
    public int compare(Beacon a, Beacon b) {
      return a.getGroup().compareTo(b.getGroup());
    }
  };

  @Override
  public LocationInfo getSample() {
    return sample;
  }

  public Item getGroup() {
    return null;
  }

  @Override
  public int compareTo(Beacon o) {
    return comparator.compare(this, o);
  }

  @Override
  public int hashCode() {
    return getGroup().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality goes through the group comparator, which keeps it consistent with compareTo and
    // hashCode.
    return obj instanceof Beacon && compareTo((Beacon) obj) == 0;
  }

  /**
   * Locale.ROOT keeps the output stable across locales; a missing sample prints null for the time.
   */
  public String toString() {
    LocationInfo s = getSample();
    return String.format(Locale.ROOT, "[%s,%ddBm,%s]", getGroup(), rssi,
        s == null ? null : TimeFormat.format(s.getTimestamp()));
  }
}
