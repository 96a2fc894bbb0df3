// Stand-in for the MFlisar changelog library (not served by a registry): a row that belongs to a version and may carry a filter tag.
package entries;

public interface VersionedItem extends ChangelogEntry {
    int getVersionCode();

    String getFilter();
}
