package app.ui

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import app.layout.WidgetConfig

/** Views of the today widget's settings screen (layout activity_today_widget_settings). */
class TodaySettingsBinding(
    val root: LinearLayout,
    val alphaSeekBar: AppCompatSeekBar,
    val alphaValue: TextView,
    val appbar: WidgetConfig,
    val bottomContainer: LinearLayout,
    val bubbleSeekBar: AppCompatSeekBar,
    val scaleSeekBar: AppCompatSeekBar,
    val todayWidgetPreview: ImageView,
    val ySeekBar: AppCompatSeekBar,
)
