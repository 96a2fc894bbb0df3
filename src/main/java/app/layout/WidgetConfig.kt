package app.layout

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.jalvivex.calendarplus.widgets.integration.R

/** Binding of the app bar: the AppBarLayout and the toolbar it holds. */
class WidgetConfig(val appBar: AppBarLayout, val toolbar: Toolbar) {
    companion object {
        @JvmStatic
        fun bind(view: View): WidgetConfig =
            WidgetConfig(view as AppBarLayout, view.findViewById(R.id.toolbar))
    }
}
