/*
 * Declares a namespaced key-value store with typed getters that return boxed values, plus a
 * factory that chooses the implementation.
 */
package preferences;

import config.ConfigSource;

import java.util.Map;

public abstract class PreferencesStore {

  /**
   * Prototype consulted by create.
   */
  private static PreferencesStore instance;

  public abstract Float getFloat(String key);

  public abstract Double getDouble(String key);

  public abstract String getString(String key);

  public abstract Integer getInt(String key);

  public abstract Long getLong(String key);

  public abstract Boolean getBoolean(String key);

  public abstract void remove(String key);

  public abstract boolean putString(String key, String value);

  public abstract boolean putLong(String key, long value);

  public abstract boolean putDouble(String key, double value);

  protected abstract PreferencesStore createFor(ConfigSource config);

  public abstract boolean open(String partition);

  public abstract Map<String, ?> getAll();

  /**
   * Without a stored prototype, builds the Android SharedPreferences store; otherwise the
   * prototype creates a new store for the config.
   */
  public static PreferencesStore create(ConfigSource config) {
    return instance == null ? new SharedPreferencesStore(config) : instance.createFor(config);
  }
}
