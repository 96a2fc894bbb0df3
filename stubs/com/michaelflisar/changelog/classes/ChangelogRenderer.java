// Stand-in for the MFlisar changelog library (not served by a registry): the default row renderer; it holds nothing.
package com.michaelflisar.changelog.classes;

import android.os.Parcel;
import com.michaelflisar.changelog.interfaces.IChangelogRenderer;

public class ChangelogRenderer implements IChangelogRenderer {
    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel parcel, int flags) {}

    public static final Creator<ChangelogRenderer> CREATOR = new Creator<ChangelogRenderer>() {
        @Override public ChangelogRenderer createFromParcel(Parcel in) {
            return new ChangelogRenderer();
        }

        @Override public ChangelogRenderer[] newArray(int size) { return new ChangelogRenderer[size]; }
    };
}
