package utils;

import android.app.PendingIntent;

/** Flags of the widgets' PendingIntents. */
public final class PendingIntentFlags {
  private PendingIntentFlags() {}

  /** Update the extras of an existing PendingIntent; immutable, as API 31 and later require. */
  public static int getFlags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
