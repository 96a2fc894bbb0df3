/*
 * Lets a list preference whose entry values are numeric strings store them as ints. The string the
 * list hands over is parsed on save, and the stored int is turned back into a string on read, so
 * the rest of ListPreference keeps working with strings.
 */
package com.jalvivex.vera.calendarwidgets.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        // Every entry value must be a decimal int string; anything else makes parseInt throw
        // NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        // With no default, only a stored value makes both lookups agree
        if (defaultValue == null && getPersistedInt(0) != getPersistedInt(1)) {
            throw new IllegalArgumentException("Cannot get an int without a default return value");
        }
        // A null default becomes 0 only after the check above has shown that a value is stored.
        // Example: a stored 7 reads back as "7".
        int d = defaultValue == null ? 0 : Integer.parseInt(defaultValue);
        return Integer.toString(getPersistedInt(d));
    }
}
