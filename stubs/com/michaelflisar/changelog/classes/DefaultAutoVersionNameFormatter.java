// Stand-in for the MFlisar changelog library (not served by a registry): the version-name formatter (e = the text put before a version name).
package com.michaelflisar.changelog.classes;

import android.os.Parcel;
import com.michaelflisar.changelog.interfaces.IAutoVersionNameFormatter;

public class DefaultAutoVersionNameFormatter implements IAutoVersionNameFormatter {
    public String e;

    public DefaultAutoVersionNameFormatter(String prefix) { e = prefix; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel parcel, int flags) { parcel.writeString(e); }

    public static final Creator<DefaultAutoVersionNameFormatter> CREATOR = new Creator<DefaultAutoVersionNameFormatter>() {
        @Override public DefaultAutoVersionNameFormatter createFromParcel(Parcel in) {
            return new DefaultAutoVersionNameFormatter(in.readString());
        }

        @Override public DefaultAutoVersionNameFormatter[] newArray(int size) { return new DefaultAutoVersionNameFormatter[size]; }
    };
}
