// Stand-in for the Google Mobile Ads SDK (not runnable here): ads never fill.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
  public LoadAdError(String message) {
    super(message);
  }
}
