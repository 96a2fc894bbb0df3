// Stand-in for the Google Mobile Ads SDK (not runnable here): ads never fill.
package com.google.android.gms.ads.appopen;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {
  public abstract static class AppOpenAdLoadCallback {
    public void onAdLoaded(AppOpenAd ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {}
}
