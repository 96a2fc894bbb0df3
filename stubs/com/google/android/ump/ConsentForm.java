// Stand-in for Google's User Messaging Platform (UMP is not served): the consent form. The
// stand-in never has a form to show, so show() only reports a dismissal.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
  interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }

  void show(Activity activity, OnConsentFormDismissedListener listener);
}
