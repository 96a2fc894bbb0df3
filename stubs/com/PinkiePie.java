// Stand-in for the Google Mobile Ads SDK (not runnable here): ads never fill. Stands where the app's
// ad load and show calls were; it loads and shows nothing.
package com;

public final class PinkiePie {
  private PinkiePie() {}

  public static void DianePie() {}
}
