/*
 * Creates a PrintedPdfDocument from the print state's context and the helper's attributes, which
 * must be non-null.
 */
package app.calendar.month

import android.print.pdf.PrintedPdfDocument

class CreatePdfDocument(
	private val previewState: PrintState,
	private val printHelper: PrintPreviewHelper,
)
{
	suspend fun create(): PrintedPdfDocument
	{
		return PrintedPdfDocument(
			previewState.context,
			printHelper.attributes!!
		)
	}
}
