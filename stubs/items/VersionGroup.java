// Stand-in for the MFlisar changelog library (not served by a registry): a release (header row) and its entries.
package items;

import entries.VersionedItem;
import java.util.ArrayList;

public class VersionGroup implements VersionedItem {
    public final int versionCode;
    public final String versionName;
    public final String date;
    public final ArrayList<ChangelogItem> entries = new ArrayList<>();

    public VersionGroup(int versionCode, String versionName, String date) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.date = date;
    }

    @Override public int getViewType() { return 0; }

    @Override public int getVersionCode() { return versionCode; }

    @Override public String getFilter() { return null; }
}
