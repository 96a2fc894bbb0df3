package databinding

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import app.layout.WidgetConfig
import app.ui.ColorPickerMainViews
import app.ui.ReminderBindings
import app.ui.SearchViewTransition
import app.ui.WidgetViewHolder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.tabs.TabLayout

/** Views of the month and multi-week widget settings screen (layout month_by_week_widget_settings_activity). */
class ActivityBinding(
    val rootView: LinearLayout,
    val advanced: SearchViewTransition,
    val appBar: WidgetConfig,
    val bottomContainer: LinearLayout,
    val contents: FrameLayout,
    val general: ReminderBindings,
    val preview: WidgetViewHolder,
    val tabs: TabLayout,
    val theme: ColorPickerMainViews,
    val upgrade: AppCompatButton,
    val upgradeButtonDivider: MaterialDivider,
) {
    // The theme tab under the names the click and seek bar listeners read it by.
    val mainViews get() = theme
    val settingsPanel get() = theme

    // The screen's views under the names the first commit's onCreate reads them by.
    val root get() = rootView
    val tabLayout get() = tabs
    val actionButton get() = upgrade
    val divider get() = upgradeButtonDivider
    val actionDivider get() = upgradeButtonDivider
    val reminder get() = general
    val content get() = preview

    /** The advanced tab, as the preset save reads its widget-size spinner. */
    val searchTransition: SearchViewTransition
        get() = advanced

    // The theme tab and the preview, as the background image loaders name them.
    val colorPickerViews: ColorPickerMainViews
        get() = theme
    val previewHolder: WidgetViewHolder
        get() = preview
    val previewLayout: WidgetViewHolder
        get() = preview
}
