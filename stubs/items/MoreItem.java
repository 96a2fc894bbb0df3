// Stand-in for the MFlisar changelog library (not served by a registry): the "show more" row holding a release's other entries.
package items;

import entries.ChangelogEntry;
import java.util.ArrayList;

public class MoreItem implements ChangelogEntry {
    public final ArrayList items;

    public MoreItem(ArrayList items) { this.items = items; }

    @Override public int getViewType() { return 2; }
}
