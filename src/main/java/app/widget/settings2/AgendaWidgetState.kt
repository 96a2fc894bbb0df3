/*
 * Keeps the preview's theme, theme ID, compact flag and loaded agenda model. Its companion offers
 * the helpers the agenda adapter uses to pick text colors and to toggle strikethrough.
 */
package app.widget.settings2

import android.content.Intent
import android.widget.TextView
import app.calendar.ListThemeVO
import app.calendar.model.CalendarAppWidgetModel
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Holds the state of the agenda widget preview.
 */
class AgendaWidgetState(
        @JvmField val context: CalendarListWidgetSettingsActivityBase,
        intent: Intent,
        var theme: ListThemeVO
) {
    @JvmField var themeId: Int = 0
    @JvmField var compact: Boolean = false
    @JvmField var agendaData: CalendarAppWidgetModel? = null

    init {
        // These values are read but not kept.
        context.resources
        intent.getIntExtra("appWidgetId", 0)
        context.resources.getColor(R.color.appwidget_item_standard_color)
    }

    /**
     * Never below 1: a null model or an empty list gives 1, and 5 items give 5.
     */
    val eventCount: Int
        get() {
            val data = agendaData ?: return 1
            val count = data.listItems.size
            return maxOf(count, 1)
        }

    companion object {
        @JvmStatic
        fun textColorForTheme(theme: Int): Int = when (theme) {
            // Themes 1, 2 and 6 get -1; every other theme value shares one other color constant.
            1, 2, 6 -> -1
            else -> -13421773
        }

        @JvmStatic
        fun setStrikethrough(view: TextView, on: Boolean) {
            if (on) {
                // 16 is Paint.STRIKE_THRU_FLAG. The or sets it and the and-inv clears it, leaving
                // the other paint flags untouched.
                view.paintFlags = view.paintFlags or 16
            } else {
                view.paintFlags = view.paintFlags and 16.inv()
            }
        }
    }
}
