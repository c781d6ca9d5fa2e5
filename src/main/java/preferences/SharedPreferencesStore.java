/*
 * Keeps preferences in one Android SharedPreferences file and separates callers by prefixing every
 * key with the namespace passed to open. open must succeed before any other call, or checkOpen
 * throws IllegalStateException. Typed getters return null for a missing key or for a value stored
 * under another type. Doubles are kept as strings.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import build.ConfigSourceType;
import config.AndroidConfigSource;
import config.ConfigSource;

import java.util.HashMap;
import java.util.Map;

/**
 * wrapper for android SharedPreferences
 */
final class SharedPreferencesStore extends PreferencesStore {
  private final Context context;

  /**
   * Set only by a successful open and prepended to every key: namespace "xps." with key "id" gives
   * "xps.id".
   */
  private String keyPrefix;
  private SharedPreferences prefs;

  /**
   * The config must be an AndroidConfigSource; any other ConfigSource fails with
   * ClassCastException here.
   */
  public SharedPreferencesStore(ConfigSource conf) {
    AndroidConfigSource androidConfig = (AndroidConfigSource) conf;
    context = androidConfig.getContext();
  }

  /**
   * The namespace sets only the key prefix. The file name comes from
   * ConfigSourceType.preferencesName, so every namespace shares that one file.
   */
  @Override
  public boolean open(String namespace) {
    if (namespace == null || namespace.length() == 0) {
      throw new IllegalArgumentException("realm must not be null or empty");
    }

    try {
      // if default file, use default preferences otherwise open the named file
      final String name = ConfigSourceType.preferencesName;
      if (isDefaultFileName(name)) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
      } else {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      }
    } catch (RuntimeException ex) {
      // On failure, prefs and the key prefix keep their previous values and the caller sees false.
      return false;
    }

    this.keyPrefix = namespace;
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Map<String, ?> getAll() {
    checkOpen();
    final Map<String, Object> result = new HashMap<>();
    for (final Map.Entry<String, ?> e : prefs.getAll()
        .entrySet()) {
      final String key = e.getKey();
      // Keys outside this namespace are skipped and the prefix is removed, so "xps.id" is returned
      // as "id".
      if (key.startsWith(keyPrefix)) {
        result.put(key.substring(keyPrefix.length()), e.getValue());
      }
    }
    return result;
  }

  @Override
  protected PreferencesStore createFor(ConfigSource config) {
    return new SharedPreferencesStore(config);
  }

  @SuppressWarnings("deprecation")
  public String describe() {
    return "androidNative:PreferencesImpl";
  }

  @Override
  public String toString() {
    return describe();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean putString(String key, String value) {
    checkKey(key);
    prefs.edit()
        .putString(prefixedKey(key), value)
        .apply();
    // apply updates memory at once and writes to disk in the background, so true only means the
    // edit was queued.
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean putLong(String key, long value) {
    checkKey(key);
    prefs.edit()
        .putLong(prefixedKey(key), value)
        .apply();
    return true;
  }

  @Override
  public boolean putDouble(String key, double value) {
    // Stored as text because SharedPreferences has no double type; getDouble parses it back.
    return putString(key, Double.toString(value));
  }

  @SuppressWarnings("deprecation")
  @Override
  public String getString(String key) {
    checkKey(key);
    key = prefixedKey(key);
    // Checking presence first lets a missing key return null instead of the typed default.
    if (!containsKey(key)) {
      return null;
    }
    // A value stored under another type makes the typed getter throw ClassCastException, which is
    // reported as null.
    try {
      return prefs.getString(key, null);
    } catch (ClassCastException e) {
      return null;
    }
  }

  @Override
  public Boolean getBoolean(String key) {
    checkKey(key);
    key = prefixedKey(key);
    if (!containsKey(key)) {
      return null;
    }
    try {
      return prefs.getBoolean(key, false);
    } catch (ClassCastException e) {
      return null;
    }
  }

  @Override
  public Double getDouble(String key) {
    try {
      final String value = getString(key);
      if (value != null) {
        // Text that is not a number, such as "abc", yields null instead of an exception.
        return Double.parseDouble(value);
      }
    } catch (NumberFormatException e) {
      // "return" null
    }
    return null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Float getFloat(String key) {

    checkKey(key);
    key = prefixedKey(key);
    if (!containsKey(key)) {
      return null;
    }
    try {
      // A double written by putDouble is stored as a string, so reading it here returns null.
      return prefs.getFloat(key, 0);
    } catch (ClassCastException e) {
      return null;
    }

  }

  @SuppressWarnings("deprecation")
  @Override
  public Integer getInt(String key) {
    checkKey(key);
    key = prefixedKey(key);
    if (!containsKey(key)) {
      return null;
    }
    try {
      return prefs.getInt(key, 0);
    } catch (ClassCastException e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public Long getLong(String key) {
    checkKey(key);
    key = prefixedKey(key);
    if (!containsKey(key)) {
      return null;
    }
    try {
      return prefs.getLong(key, 0L);
    } catch (ClassCastException e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void remove(String key) {
    checkKey(key);
    prefs.edit()
        .remove(prefixedKey(key))
        .apply();
  }

  /**
   * checks if prefs currently open
   * @throws IllegalStateException
   */
  private void checkOpen() {
    if (prefs == null) {
      throw new IllegalStateException("called while closed");
    }
  }

  private boolean containsKey(String key) {
    // Expects the key with its prefix already added.
    return prefs.contains(key);
  }

  private String prefixedKey(String key) {
    return keyPrefix + key;
  }

  // no name, an empty name or "default" selects the default preferences
  private static boolean isDefaultFileName(String name) {
    return name == null || name.isEmpty() || name.equals("default");
  }

  /**
   * check key name and state
   * @param key
   * @throws IllegalArgumentException
   */
  private void checkKey(String key) {
    // The open check runs first, so a closed store throws IllegalStateException even for a null
    // key.
    checkOpen();
    if (key == null || key.length() == 0) {
      throw new IllegalArgumentException("key must not be null or empty");
    }
  }
}
