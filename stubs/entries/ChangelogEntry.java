// Stand-in for the MFlisar changelog library (not served by a registry): a row of the list (view type 0 = version header, 1 = entry, 2 = "more").
package entries;

public interface ChangelogEntry {
    int getViewType();
}
