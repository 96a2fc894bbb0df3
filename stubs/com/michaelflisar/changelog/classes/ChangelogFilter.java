// Stand-in for the MFlisar changelog library (not served by a registry): the row filter. c = how a row's filter tag is compared
// with e (exact, contains, does not contain); s = rows without a tag pass; t = rows without a tag
// are matched by their text. The default lets every row without a tag pass.
package com.michaelflisar.changelog.classes;

import android.os.Parcel;
import com.michaelflisar.changelog.interfaces.IChangelogFilter;

public class ChangelogFilter implements IChangelogFilter {
    public enum Mode { Exact, Contains, NotContains }

    public Mode c = Mode.Exact;
    public String e = "";
    public boolean s = true;
    public boolean t = false;

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(c.ordinal());
        parcel.writeByte((byte) (t ? 1 : 0));
        parcel.writeByte((byte) (s ? 1 : 0));
        parcel.writeString(e);
    }

    public static final Creator<ChangelogFilter> CREATOR = new Creator<ChangelogFilter>() {
        @Override public ChangelogFilter createFromParcel(Parcel in) {
            ChangelogFilter filter = new ChangelogFilter();
            filter.c = Mode.values()[in.readInt()];
            filter.t = in.readByte() != 0;
            filter.s = in.readByte() != 0;
            filter.e = in.readString();
            return filter;
        }

        @Override public ChangelogFilter[] newArray(int size) { return new ChangelogFilter[size]; }
    };
}
