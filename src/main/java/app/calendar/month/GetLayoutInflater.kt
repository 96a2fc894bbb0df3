/*
 * Fetches the system LayoutInflater from the print helper's context, which must be non-null or the
 * call throws.
 */
package app.calendar.month

import android.content.Context
import android.view.LayoutInflater

class GetLayoutInflater(
	private val printHelper: PrintPreviewHelper,
)
{
	suspend fun get(): LayoutInflater
	{
		return printHelper.context!!.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		) as LayoutInflater
	}
}
