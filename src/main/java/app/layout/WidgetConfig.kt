package app.layout

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.jalvivex.calendarplus.widgets.integration.R

/** Binding of the app bar: the AppBarLayout and the toolbar it holds. */
class WidgetConfig(val appBar: AppBarLayout, val toolbar: Toolbar) {
    // The app bar and its toolbar under the names the month settings screen reads them by.
    val appBarLayout get() = appBar
    val toolbarBinding get() = this

    /** The toolbar's action button (the save button of the settings screens that have one). */
    val actionButton: View?
        get() = appBar.findViewById(R.id.action_button)

    companion object {
        @JvmStatic
        fun bind(view: View): WidgetConfig =
            WidgetConfig(view as AppBarLayout, view.findViewById(R.id.toolbar))
    }
}
