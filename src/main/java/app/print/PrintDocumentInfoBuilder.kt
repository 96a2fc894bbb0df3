/*
 * Builds print metadata for a one-page document after a preview inflation pass, returning null on
 * cancellation or on any exception from either step.
 */
package app.print

import android.os.CancellationSignal
import android.print.PrintDocumentInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PdfPrintAdapter.printDocumentInfoBuilder(
    cancelObject: CancellationSignal,
    documentName: String,
): PrintDocumentInfo? {
    try {
        if (cancelObject.isCanceled) {
            return null
        }
        // Inflation and measuring are view work, so this part switches to the main dispatcher.
        withContext(Dispatchers.Main) {
            previewInflater()
        }
    } catch (e: Exception) {
        return null
    }
    try {
        return PrintDocumentInfo.Builder(documentName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()
    } catch (e: Exception) {
        return null
    }
}
