/*
 * Returns a suspend block that builds the print document info on the IO dispatcher, then, on the
 * main thread, reports layout success or failure to the print framework and stores the info on the
 * helper.
 */
package app.calendar.month

import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun LayoutTask(
    adapter: PrintPreviewHelper,
    attributes: PrintAttributes,
    cancellationSignal: CancellationSignal,
    printJobName: String,
    callback: PrintDocumentAdapter.LayoutResultCallback
): suspend CoroutineScope.() -> Unit = {
    val jobName = printJobName
    val layoutCallback = callback
    // Build the document info off the main thread.
    val info = withContext(Dispatchers.IO) {
        CreatePrintDocumentInfo(cancellationSignal, jobName, adapter).create()
    }

    // Report the layout result on the main thread.
    withContext(Dispatchers.Main) {
        if (info != null) {
            // Passing true tells the framework that the layout has changed.
            layoutCallback.onLayoutFinished(info, true)
        } else {
            layoutCallback.onLayoutFailed(null)
        }
        // The info is stored even when it is null, and only after the callback has run.
        adapter.documentInfo = info
    }
}
