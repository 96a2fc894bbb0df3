// Stand-in for the MFlisar changelog library (not served by a registry): the version-name formatter type.
package com.michaelflisar.changelog.interfaces;

import android.os.Parcelable;

public interface IAutoVersionNameFormatter extends Parcelable {}
