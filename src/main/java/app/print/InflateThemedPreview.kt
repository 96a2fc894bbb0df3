/*
 * Inflates the page preview layout, choosing the double-line header variant when the theme
 * requests it, then measures and lays it out at the origin so its size is fixed before rendering.
 */
package app.print

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.calendar.DayAndWeekTheme
import com.jalvivex.widgets.presentation.R

internal suspend fun PdfPrintAdapter.inflateThemedPreview(theme: DayAndWeekTheme, inflater: LayoutInflater, scrollContainer: LinearLayout): View {
    // Passing false leaves the view unattached; scrollContainer only supplies layout params.
    return (if (theme.useDoubleLineHeader)
        inflater.inflate(R.layout.widget_print_doubleline_preview, scrollContainer, false)
    else
        inflater.inflate(R.layout.widget_print_preview, scrollContainer, false))
            .apply {
                PdfPrintAdapter.measureView(this@inflateThemedPreview, this)
                layout(0, 0, measuredWidth, measuredHeight)
            }
}
