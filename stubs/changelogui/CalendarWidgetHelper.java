// Stand-in for the MFlisar changelog library (not served by a registry): the changelog dialog (under a made-up name). Shows
// the builder's rows; OK closes it, the rate button (v, label B) runs D or opens the app's store
// page, the share button (w, label C) runs E.
package changelogui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import app.dialog.listeners.ButtonClickHandler;
import com.michaelflisar.changelog.ChangelogBuilder;
import com.michaelflisar.changelog.R;

public class CalendarWidgetHelper extends DialogFragment {
    /** Opens the app's store page (the rate button without its own action). */
    public static void open(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        ChangelogBuilder builder = requireArguments().getParcelable("builder");
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.changelog_dialog, null);
        view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
        builder.c((RecyclerView) view.findViewById(R.id.rvChangelog)).setItems(builder.b(requireActivity()));
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(builder.z != null ? builder.z : getString(R.string.changelog_dialog_title))
                .setView(view)
                .setPositiveButton(builder.A_3 != null ? builder.A_3 : getString(R.string.changelog_dialog_button), null);
        if (builder.v) {
            dialog.setNeutralButton(builder.B != null ? builder.B : getString(R.string.changelog_dialog_rate),
                    builder.D != null ? (d, which) -> builder.D.invoke() : new ButtonClickHandler(this, 5));
        }
        if (builder.w && builder.E != null) {
            dialog.setNegativeButton(builder.C, (d, which) -> builder.E.invoke());
        }
        return dialog.create();
    }
}
