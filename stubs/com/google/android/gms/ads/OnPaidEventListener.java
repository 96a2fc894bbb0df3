// Stand-in for the Google Mobile Ads SDK (not runnable here): ads never fill.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
  void onPaidEvent();
}
