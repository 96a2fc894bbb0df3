// Stand-in for the MFlisar changelog library (not served by a registry): the parsed changelog (its releases, newest first).
package scheduling;

import java.util.ArrayList;

public class AlarmScheduler {
    public final ArrayList groups = new ArrayList();
}
