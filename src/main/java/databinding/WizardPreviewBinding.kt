/*
 * Inflates the setup wizard's layout and binds its app bar, done button, preview drawing view and
 * main frame by id into one holder.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.layout.WidgetConfig
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.views.WidgetDrawView

/** Views of the setup wizard (layout wizard_preview). */
class WizardPreviewBinding(
    val root: LinearLayout,
    val appbar: WidgetConfig,
    val doneButton: Button,
    val preview: WidgetDrawView,
    val mainFrame: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): WizardPreviewBinding {
            // Inflated without a parent, so the caller must attach root itself. The XML root's
            // layout parameters are not resolved against any parent here.
            val root = inflater.inflate(R.layout.wizard_preview, null, false) as LinearLayout
            // Each lookup uses !!, so a layout that lacks any of these ids fails here with a
            // NullPointerException.
            return WizardPreviewBinding(
                root,
                WidgetConfig.bind(root.findViewById(R.id.appbar)!!),
                root.findViewById(R.id.done_button)!!,
                root.findViewById(R.id.preview)!!,
                root.findViewById(R.id.main_frame)!!,
            )
        }
    }
}
