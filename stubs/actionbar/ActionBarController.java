// Stand-in for the MFlisar changelog library (not served by a registry): its XML parser. Reads a raw resource of
// <release versionCode versionName date> elements whose children (info, improvement, bugfix,
// optional filter and important attributes) are the entries.
package actionbar;

import android.content.Context;
import android.util.Xml;
import com.michaelflisar.changelog.interfaces.IAutoVersionNameFormatter;
import items.ChangelogItem;
import items.VersionGroup;
import java.io.InputStream;
import org.xmlpull.v1.XmlPullParser;
import scheduling.AlarmScheduler;

public final class ActionBarController {
    private ActionBarController() {}

    public static AlarmScheduler parseChangelog(Context context, int rawId, IAutoVersionNameFormatter formatter)
            throws Exception {
        AlarmScheduler result = new AlarmScheduler();
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            VersionGroup group = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getName().equals("changelog")) continue;
                if (parser.getName().equals("release")) {
                    group = new VersionGroup(Integer.parseInt(parser.getAttributeValue(null, "versionCode")),
                            parser.getAttributeValue(null, "versionName"), parser.getAttributeValue(null, "date"));
                    result.groups.add(group);
                } else if (group != null) {
                    String kind = parser.getName();
                    String filter = parser.getAttributeValue(null, "filter");
                    boolean important = "true".equals(parser.getAttributeValue(null, "important"));
                    group.entries.add(new ChangelogItem(group.versionCode, kind, parser.nextText().trim(), filter, important));
                }
            }
        }
        return result;
    }
}
