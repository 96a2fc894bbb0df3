/*
 * Inflates the preview layout that matches the theme's line count, then measures it through the
 * print helper. It then lays the view out at its measured size, so DrawPreviewPage can read its
 * dimensions and find its children. previewLayout only supplies layout parameters; passing false
 * leaves the view unattached. The secondary constructor wraps plain settings in a fresh ObjectRef.
 */
package app.calendar.month

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.calendar.WidgetSettingsFactory
import com.jalvivex.widgets.presentation.R
import kotlin.jvm.internal.Ref
import app.calendar.month.CalendarPrintAdapter.Companion.measureView

class InflatePreviewView(
	private val themeRef: Ref.ObjectRef<WidgetSettingsFactory>,
	private val inflater: LayoutInflater,
	private val previewLayout: LinearLayout,
	private val printHelper: PrintPreviewHelper,
)
{
	/** The print's call: the settings to print, handed on as the reference the page reads. */
	constructor(
		printViewSettings: WidgetSettingsFactory,
		layoutInflater: LayoutInflater,
		linearLayout: LinearLayout,
		printHelper: PrintPreviewHelper,
	) : this(Ref.ObjectRef<WidgetSettingsFactory>().apply { element = printViewSettings }, layoutInflater, linearLayout, printHelper)

	suspend fun inflate(): View
	{
		val preview = if (themeRef.element.doubleLine) {
			inflater.inflate(R.layout.widget_print_doubleline_preview, previewLayout, false)
		}
		else {
			inflater.inflate(R.layout.widget_print_preview, previewLayout, false)
		}

		printHelper.measureView(preview)

		// Laying the view out at the origin with its measured size gives the view and its children
		// real bounds before drawing.
		preview.layout(
			/* l = */ 0,
			/* t = */ 0,
			/* r = */ preview.measuredWidth,
			/* b = */ preview.measuredHeight
		)

		return preview
	}
}
