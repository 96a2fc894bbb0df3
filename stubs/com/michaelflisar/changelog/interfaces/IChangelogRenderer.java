// Stand-in for the MFlisar changelog library (not served by a registry): the row renderer type.
package com.michaelflisar.changelog.interfaces;

import android.os.Parcelable;

public interface IChangelogRenderer extends Parcelable {}
