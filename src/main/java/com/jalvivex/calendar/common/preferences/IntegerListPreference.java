package com.jalvivex.calendar.common.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Helper class for creating a list of integer values.
 */
public class IntegerListPreference extends ListPreference {
  /**
   * Context.
   */
  private Context context;

  /**
   * Invoked when list item clicks.
   *
   * @param dialog Dialog.
   * @param which  List index clicked.
   */
  private void onItemClicked(DialogInterface dialog, int which) {
    int ind = which;
    // The choice is stored through S0 only when b accepts the string form of the chosen M0()
    // entry. The dialog closes either way.
    if (b(M0()[ind].toString())) {
      S0(ind);
    }
    dialog.dismiss();
  }

  /**
   * Constructor.
   *
   * @param c Context.
   * @param a Attributes.
   */
  public IntegerListPreference(final Context c, final AttributeSet a) {
    super(c, a);
    // The context is kept so that Q can build the dialog and read the cancel label.
    this.context = c;
  }

  /**
   * Constructor.
   *
   * @param c Context.
   */
  public IntegerListPreference(final Context c) {
    super(c);
    this.context = c;
  }

  /**
   * Constructor.
   *
   * @param c            Context.
   * @param a            Attributes.
   * @param defStyleAttr Default style attribute.
   */
  public IntegerListPreference(final Context c, final AttributeSet a, final int defStyleAttr) {
    super(c, a, defStyleAttr);
    this.context = c;
  }

  /**
   * Constructor.
   *
   * @param c            Context.
   * @param a            Attributes.
   * @param defStyleAttr Default style attribute.
   * @param defStyleRes  Default style resource.
   */
  public IntegerListPreference(final Context c, final AttributeSet a, final int defStyleAttr,
                               final int defStyleRes) {
    super(c, a, defStyleAttr, defStyleRes);
    this.context = c;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void Q() {
    m2.b_2 builder = new m2.b_2(context);
    builder.d(true);
    builder.t(B());
    String current = N0();
    builder.r(K0(), J0(current), (dialog, which) -> {
      onItemClicked(dialog, which);
    }).k(context.getString(android.R.string.cancel),
        (dialog, which) -> {
          // Cancel only closes the dialog, so the stored value is unchanged.
          dismissDialog(dialog, which);
        });
    builder.v();
  }

  /**
   * Handle dismiss events after item clicks.
   *
   * @param dialog Dialog.
   * @param which  Choice.
   */
  private static void dismissDialog(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean e0(final String newValue) {
    // newValue must be a decimal integer, for example "15" becomes 15. Any other text throws
    // NumberFormatException.
    return d0(Integer.parseInt(newValue));
  }

  /**
   * {@inheritDoc}
   */
  protected String u(final String defaultReturnValue) {
    // A non-null default must parse as an int. With a null default, t(0) and t(1) must agree,
    // otherwise the method throws. For example, if both return 5 the result is "5".
    int defaultValue = 0;
    if (defaultReturnValue != null) {
      defaultValue = Integer.parseInt(defaultReturnValue);
    } else {
      if (t(defaultValue) != t(1)) {
        // Without a default value an int must already be persisted.
        throw new IllegalArgumentException("Cannot get an int without a default return value");
      }
    }
    return Integer.toString(t(defaultValue));
  }
}
