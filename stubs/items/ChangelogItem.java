// Stand-in for the MFlisar changelog library (not served by a registry): one entry of a release (its kind is the XML tag: info, improvement, bugfix).
package items;

import entries.VersionedItem;

public class ChangelogItem implements VersionedItem {
    public static final class Detail {
        public final String text;

        Detail(String text) { this.text = text; }
    }

    public final int versionCode;
    public final String kind;
    public final String filter;
    public final boolean important;
    public final Detail detail;

    public ChangelogItem(int versionCode, String kind, String text, String filter, boolean important) {
        this.versionCode = versionCode;
        this.kind = kind;
        this.detail = new Detail(text);
        this.filter = filter;
        this.important = important;
    }

    @Override public int getViewType() { return 1; }

    @Override public int getVersionCode() { return versionCode; }

    @Override public String getFilter() { return filter; }
}
