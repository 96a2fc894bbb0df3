/*
 * Builds a detached vertical LinearLayout and inflates the single-line preview layout against it
 * without attaching. It then measures the result through the print helper. The measured view is
 * neither returned nor stored.
 */
package app.calendar.month

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.jalvivex.widgets.presentation.R
import app.calendar.month.CalendarPrintAdapter.Companion.measureView

class PrintPreviewInflater(
	private val printHelper: PrintPreviewHelper,
)
{
	suspend fun inflate()
	{
		val previewLayout = LinearLayout(printHelper.context).apply {
			orientation = LinearLayout.VERTICAL
		}

		val inflater = printHelper.context!!.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		) as LayoutInflater
		val preview = inflater.inflate(
			R.layout.widget_print_preview,
			previewLayout,
			false
		)

		printHelper.measureView(preview)
	}
}
