/*
 * Builds an empty LinearLayout on the print helper's context that stacks its children vertically.
 */
package app.calendar.month

import android.widget.LinearLayout

class CreatePreviewLayout(
	private val printHelper: PrintPreviewHelper,
)
{
	suspend fun create(): LinearLayout
	{
		return LinearLayout(printHelper.context).apply {
			orientation = LinearLayout.VERTICAL
		}
	}
}
