/*
 * Returns a suspend block that writes a one-page PDF of the month view. On the IO dispatcher it
 * creates the PDF document, inflater and preview layout on the main thread, applies theme colours
 * to the view settings when a theme is set, draws the view onto page 0 if a requested range covers
 * it, and writes the PDF to the destination. Back on the main thread, the outcome is reported as
 * finished with the recorded page ranges, as cancelled, or as failed.
 */
package app.calendar.month

import android.graphics.Color
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.util.SparseIntArray

import app.calendar.colors.ColorPalette
import app.calendar.theme.ThemeColors

import com.jalvivex.core.presentation.designsystem.R.drawable
import com.jalvivex.core.shared.R.bool

import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun WriteTask(
    adapter: PrintPreviewHelper,
    pages: Array<out PageRange>,
    destination: ParcelFileDescriptor,
    cancellationSignal: CancellationSignal,
    callback: PrintDocumentAdapter.WriteResultCallback
): suspend CoroutineScope.() -> Unit = {

    val host = adapter.host
    val canWrite = withContext(Dispatchers.IO) {

        // Each view-related object is built on the main thread, and work returns to IO when the
        // call ends. The document is kept on the helper, where later steps read its page content
        // rect.
        adapter.pdfDocument = withContext(Dispatchers.Main) {
            CreatePdfDocument(
                host, adapter
            ).create()
        }
        val layoutInflater = withContext(Dispatchers.Main) {
            app.calendar.month.GetLayoutInflater(adapter).get()
        }
        val linearLayout = withContext(Dispatchers.Main) {
            app.calendar.month.CreatePreviewLayout(adapter).create()
        }

        var printViewSettings = host.printViewSettings
        // A themed view is printed with the light or dark palette of the current configuration.
        if (printViewSettings.theme != 0) {
            // A true dark resource picks index 1, so each palette lookup below takes the second
            // entry of the ThemeColors arrays and the text turns white.
            val themeIndex = if (host.context.resources.getBoolean(bool.dark)) 1 else 0
            val headerBackground = drawable.widget_header_white_radius0
            val accentColor = ColorPalette.colors[0]
            val backgroundColor = ThemeColors.backgroundColors[themeIndex]
            val headerColor = ThemeColors.headerColors[themeIndex]
            val gridColor = ThemeColors.gridColors[themeIndex]
            val todayColor = ThemeColors.todayColors[themeIndex]
            val textColor = if (themeIndex != 0) Color.WHITE else Color.BLACK
            printViewSettings = printViewSettings.copy(
                textColor = textColor,
                backgroundColor = backgroundColor,
                dateTextColor = textColor,
                todayBackgroundColor = todayColor,
                headerBackgroundColor = headerColor,
                gridLineColor = gridColor,
                weekdayTextColor = textColor,
                weekNumberTextColor = textColor,
                transparency = 0,
                accentColor = accentColor,
                headerTextColor = textColor,
                headerBackground = headerBackground
            )
        }

        val printView = withContext(Dispatchers.Main) {
            app.calendar.month.InflatePreviewView(
                printViewSettings = printViewSettings,
                layoutInflater = layoutInflater,
                linearLayout = linearLayout,
                printHelper = adapter
            ).inflate()
        }

        val contentRect = adapter.pdfDocument.pageContentRect
        // Each line gives the ratio of the printable area to the helper's page size along one
        // axis.
        val printedPageWidth = contentRect.width().toFloat() / adapter.pageWidth
        val printedPageHeight = contentRect.height().toFloat() / adapter.pageHeight
        // Taking the smaller ratio makes the view fit both ways: a 600 by 800 content rect on a
        // 1200 by 1000 page gives 0.5 and 0.8, so 0.5 is used.
        val scaleFactor =
            Math.min(printedPageWidth, printedPageHeight).toFloat()

        // A cancelled job closes the document and returns false before any page is started, which
        // leads to onWriteCancelled.
        if (cancellationSignal.isCanceled) {
            adapter.pdfDocument.close()
            return@withContext false
        }
        // Only the first page is printed.
        for (range in pages) {
            // A range covers page 0 when it starts at or before 0 and ends at or after 0. The loop
            // stops at the first match, so the page is drawn once.
            if (range.start <= 0 && range.end >= 0) {
                val page = adapter.pdfDocument.startPage(0)
                withContext(Dispatchers.Main) {
                    DrawPreviewPage(
                        printView = printView,
                        host = host,
                        printViewSettings = printViewSettings,
                        page = page,
                        scaleFactor = scaleFactor
                    ).draw()
                }

                // Records page 0 as written, keyed by the count so far. getRanges later turns
                // these values into the ranges reported on success.
                adapter.pageOffsets.append(adapter.pageOffsets.size(), 0)
                printView.draw(page.canvas)
                adapter.pdfDocument.finishPage(page)
                break
            }
        }
        // The finally block closes the document whether the write succeeds or throws, and an
        // IOException makes the block return false.
        try {
            adapter.pdfDocument.writeTo(FileOutputStream(destination.fileDescriptor))
        } catch (e: IOException) {
            return@withContext false
        } finally {
            adapter.pdfDocument.close()

        }
        true
    }


    withContext(Dispatchers.Main) {
        if (canWrite) {
            val pageSequence =
                adapter.pageOffsets
            val pageRanges = getRanges(pageSequence)
            callback.onWriteFinished(pageRanges)
        } else if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
        } else {
            callback.onWriteFailed(null)
        }
    }

}

// Collapses the recorded page offsets into page ranges.
fun getRanges(array: SparseIntArray): Array<PageRange> {
    val ranges = mutableListOf<PageRange>()
    val size = array.size()
    var i = 0
    // For the single offset 0 recorded above, start, end and previous are all 0. The inner loop
    // reads that value, moves i to 1 and exits, which yields one range from 0 to 0.
    while (i < size) {
        val start = array.valueAt(i)
        var end = start
        var previous = start
        while (i < size && end - previous <= 1) {
            val next = array.valueAt(i)
            i++
            previous = end
            end = next
        }
        ranges.add(PageRange(start, end))
        i++
    }
    return ranges.toTypedArray()
}
