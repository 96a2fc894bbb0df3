/*
 * Builds the print document info on the IO dispatcher and reports the layout outcome to the
 * framework on the main thread. A null result is reported as a layout failure, and the result,
 * null included, is then stored on the adapter.
 */
package app.print

import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun layoutJob(
                                   adapter: PdfPrintAdapter,
                                   newAttributes: PrintAttributes,
                                   cancellationSignal: CancellationSignal,
                                   jobId: String,
                                   callback: PrintDocumentAdapter.LayoutResultCallback
                                 ) {
  val documentInfo = withContext(Dispatchers.IO) {
    adapter.printDocumentInfoBuilder(
      cancellationSignal,
      jobId
    )
  }
  withContext(Dispatchers.Main) {
    if (documentInfo != null) {
      // Passing true tells the framework the layout changed, so it asks for a fresh write.
      callback.onLayoutFinished(documentInfo, true)
    } else {
      callback.onLayoutFailed(null)
    }
    adapter.documentInfo = documentInfo
  }
}
