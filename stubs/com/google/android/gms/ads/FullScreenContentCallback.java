// Stand-in for the Google Mobile Ads SDK (not runnable here): ads never fill.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdClicked() {}

  public void onAdDismissedFullScreenContent() {}

  public void onAdFailedToShowFullScreenContent(AdError adError) {}

  public void onAdShowedFullScreenContent() {}
}
