package com.jalvivex.calendar.common.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference that shows its choices in a Material Components dialog.
 */
public class MaterialListPreference extends ListPreference {
  /**
   * Context.
   */
  private Context context;

  /**
   * Constructor.
   *
   * @param c Context.
   * @param a Attributes.
   */
  public MaterialListPreference(final Context c, final AttributeSet a) {
    // There is no constructor taking only a Context, so instances need an AttributeSet.
    super(c, a);
    this.context = c;
  }

  /**
   * Constructor.
   *
   * @param c      Context.
   * @param a      Attributes.
   * @param defStS Default style attribute.
   */
  public MaterialListPreference(final Context c, final AttributeSet a, final int defStS) {
    super(c, a, defStS);
    this.context = c;
  }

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
   * {@inheritDoc}
   */
  @Override
  protected void Q() {
    // The dialog is built from the context kept by the constructor.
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

  private static void dismissDialog(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
