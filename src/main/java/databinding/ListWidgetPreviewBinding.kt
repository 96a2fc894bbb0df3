package databinding

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

/** Views of the list widget's preview on its settings screen (the widget's layout, appwidget). */
class ListWidgetPreviewBinding(
    val bg: ImageView,
    val body: ImageView,
    val date: TextView,
    val dayOfWeek: TextView,
    val eventsList: ListView,
    val headerBg: ImageView,
    val rootView: RelativeLayout,
    val settings: ImageButton,
)
