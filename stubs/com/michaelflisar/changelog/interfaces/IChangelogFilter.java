// Stand-in for the MFlisar changelog library (not served by a registry): the row filter type.
package com.michaelflisar.changelog.interfaces;

import android.os.Parcelable;

public interface IChangelogFilter extends Parcelable {}
