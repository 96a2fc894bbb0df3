// Stand-in for the MFlisar changelog library (not served by a registry): the list adapter (under a made-up name): version
// headers and entry rows.
package changelogui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.michaelflisar.changelog.ChangelogBuilder;
import com.michaelflisar.changelog.R;
import entries.ChangelogEntry;
import items.ChangelogItem;
import items.VersionGroup;
import java.util.ArrayList;

public class ChangelogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList items;

    public ChangelogAdapter(Context context, ChangelogBuilder builder, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList rows) {
        items.clear();
        items.addAll(rows);
        notifyDataSetChanged();
    }

    @Override public int getItemCount() { return items.size(); }

    @Override public int getItemViewType(int position) { return ((ChangelogEntry) items.get(position)).getViewType(); }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.changelog_header : viewType == 1 ? R.layout.changelog_row : R.layout.changelog_more;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = items.get(position);
        if (row instanceof VersionGroup) {
            VersionGroup group = (VersionGroup) row;
            ((TextView) holder.itemView.findViewById(R.id.tvHeaderVersion))
                    .setText(context.getString(R.string.changelog_version_title, group.versionName));
            ((TextView) holder.itemView.findViewById(R.id.tvHeaderDate)).setText(group.date);
        } else if (row instanceof ChangelogItem) {
            ChangelogItem item = (ChangelogItem) row;
            String prefix = item.kind.equals("bugfix") ? context.getString(R.string.changelog_bug_prefix)
                    : item.kind.equals("improvement") ? context.getString(R.string.changelog_bug_improvement) : "";
            ((TextView) holder.itemView.findViewById(R.id.tvText)).setText(prefix + item.detail.text);
        }
    }
}
