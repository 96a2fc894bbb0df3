// Stand-in for the MFlisar changelog library (not served by a registry): its row helper (under a minified name): the entries of a
// release whose importance is the one asked for.
package androidx.work;

import items.ChangelogItem;
import java.util.ArrayList;
import java.util.List;

public final class A_2 {
    private A_2() {}

    public static ArrayList m(List rows, boolean important) {
        ArrayList result = new ArrayList();
        for (Object row : rows) {
            if (row instanceof ChangelogItem && ((ChangelogItem) row).important == important) {
                result.add(row);
            }
        }
        return result;
    }
}
