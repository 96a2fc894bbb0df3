// Stand-in for Firebase Remote Config, which paces the ads (the Firebase app and its servers
// cannot run here): it holds the defaults it is given; a fetch finds no server and changes none.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
  private final Map<String, Object> values = new HashMap<>();

  private FirebaseRemoteConfig() {}

  public static FirebaseRemoteConfig getInstance() {
    return INSTANCE;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    return Tasks.forResult(null);
  }

  public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
    values.putAll(defaults);
    return Tasks.forResult(null);
  }

  public Task<Boolean> fetchAndActivate() {
    return Tasks.forResult(false);
  }

  /** The value under key as a long; 0 when missing or not a number. */
  public synchronized long getLong(String key) {
    try {
      return Long.parseLong(String.valueOf(values.get(key)).trim());
    } catch (NumberFormatException e) {
      return 0L;
    }
  }
}
