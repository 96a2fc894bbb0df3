/*
 * Prepares the print layout result. It returns null if printing was cancelled or if inflating the
 * preview throws. Otherwise it returns a one-page document description under the given name.
 */
package app.calendar.month

import android.os.CancellationSignal
import android.print.PrintDocumentInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreatePrintDocumentInfo(
	private val cancellationSignal: CancellationSignal,
	private val documentName: String,
	private val printHelper: PrintPreviewHelper,
)
{
	suspend fun create(): PrintDocumentInfo?
	{
		try {
			if (cancellationSignal.isCanceled) return null

			// Android views must be inflated on the main thread, so inflation runs under
			// Dispatchers.Main.
			withContext(Dispatchers.Main) {
				val previewInflater = PrintPreviewInflater(printHelper)
				previewInflater.inflate()
			}
		}
		catch (e: Exception) {
			return null
		}

		try {
			return PrintDocumentInfo.Builder(documentName)
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.setPageCount(1).build()
		}
		catch (ignored: Exception) {
		}
		return null
	}
}
