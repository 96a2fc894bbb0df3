/*
 * Renders the adapter's preview as one PDF page and writes it to the print destination. View and
 * document setup run on the main thread from inside the IO block; the theme is chosen, the preview
 * is scaled to the page and drawn, and the document is written and closed. The outcome is then
 * reported on the main thread as finished, cancelled or failed.
 */
package app.print

import android.graphics.Color
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.util.SparseIntArray
import app.color.PaletteUtils
import com.jalvivex.core.shared.R
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeDocumentJob(
                                   adapter: PdfPrintAdapter,
                                   pages: Array<PageRange>,
                                   destination: ParcelFileDescriptor,
                                   cancellationSignal: CancellationSignal,
                                   callback: PrintDocumentAdapter.WriteResultCallback
                                 ) {
    val settings = adapter.host
    val success = withContext(Dispatchers.IO) {

      // The document is kept on the adapter, and the later non-null read of it depends on this
      // assignment.
      adapter.pdfDocument = withContext(Dispatchers.Main) {
        settings.createPdfDocument(adapter)
      }

      val layoutInflater = withContext(Dispatchers.Main) {
        adapter.getLayoutInflater()
      }
      val previewLayout = withContext(Dispatchers.Main) {
        adapter.createPreviewLayout()
      }

      val hostTheme = settings.theme
      // A nonzero theme id is replaced by palette colours: index 1 when both the dark resource
      // flag and the host's dark setting are true, else index 0, which also gives black header
      // text.
      val theme = if (hostTheme.theme != 0) {
        val colorIndex = if (adapter.densityContext!!.resources.getBoolean(R.bool.dark) && settings.darkEnabled) 1 else 0
        hostTheme.copy(
          theme = 0,
          headerColor = PaletteUtils.paletteOnColors[colorIndex],
          headerTextColor = if (colorIndex == 0) Color.BLACK else Color.WHITE,
          dayOfWeekBgColor = PaletteUtils.paletteSwatchColors[colorIndex],
          dayOfWeekTextColor = PaletteUtils.paletteOnColors[colorIndex],
          lineColor = PaletteUtils.paletteSwatchColors[colorIndex],
          todayHighlightColor = PaletteUtils.paletteOnColors[colorIndex],
          sideColumnBgColor = PaletteUtils.paletteOnColors[colorIndex],
          hourTextColor = PaletteUtils.paletteAccentColors[colorIndex],
          primaryBgColor = PaletteUtils.paletteTextColors[colorIndex],
          eventTextColor = if (settings.darkEnabled) hostTheme.eventTextColor else Int.MIN_VALUE,
        )
      } else if (!settings.darkEnabled) {
        // With theme id 0 and dark mode off, the header takes the primary background colour and
        // the first palette entries.
        hostTheme.copy(
          theme = 0,
          headerColor = hostTheme.primaryBgColor,
          headerTextColor = Color.BLACK,
          sideColumnBgColor = PaletteUtils.paletteOnColors[0],
          hourTextColor = PaletteUtils.paletteAccentColors[0],
        )
      } else {
        // Theme id 0 with dark mode on keeps the host theme as is.
        hostTheme
      }
      val themedPreview = withContext(Dispatchers.Main) {
        adapter.inflateThemedPreview(
          theme,
          layoutInflater,
          previewLayout
        )
      }

      val pdfDocument = adapter.pdfDocument!!
      // The smaller ratio fits the preview inside the content area without distortion; a 500x700
      // area and a 1000x1000 preview give 0.5 and 0.7, so 0.5 is used.
      val widthScale = pdfDocument.pageContentRect.width().toFloat() / adapter.widthPx
      val heightScale = pdfDocument.pageContentRect.height().toFloat() / adapter.heightPx
      val actualWidthScale = min(widthScale, heightScale)

      // Cancellation is checked only once, before any page is drawn; false makes the callback
      // report the cancellation.
      if (cancellationSignal.isCanceled) {
        pdfDocument.close()
        return@withContext false
      }

      // The whole preview fits on one page, printed only when page 0 was requested.
      for (pageRange in pages) {
        // Any range covering index 0 matches, and the break stops a second such range from drawing
        // the page again.
        if (pageRange.start <= 0 && pageRange.end >= 0) {
          val page = pdfDocument.startPage(0)

          withContext(Dispatchers.Main) {
            settings.renderPreviewPage(themedPreview, page, actualWidthScale)
          }

          val pageCounts: SparseIntArray = adapter.pageCounts
          // Records the printed page as value 0 under the next free key; these values become the
          // reported ranges.
          pageCounts.append(pageCounts.size(), 0)
          themedPreview.draw(page.canvas)
          pdfDocument.finishPage(page)
          break
        }
      }

      // An IOException makes the result false, and finally closes the document on both paths.
      try {
        pdfDocument.writeTo(FileOutputStream(destination.fileDescriptor))
        true
      } catch (ioe: IOException) {
        false
      } finally {
        pdfDocument.close()
      }
    }

    withContext(Dispatchers.Main) {
      if (success) {
        // Add the printed page ranges to the result.
        val printedPages: SparseIntArray = adapter.pageCounts
        val printedRanges = mutableListOf<PageRange>()
        val size = printedPages.size()
        // Each outer pass groups neighbouring values into one range; with a single recorded 0 the
        // inner loop runs once, leaving i at 1, so the result is PageRange(0, 0).
        var i = 0
        while (i < size) {
          val first: Int = printedPages.valueAt(i)
          var last = first
          var current = first
          while (i < size && current - last <= 1) {
            val next = printedPages.valueAt(i)
            i++
            last = current
            current = next
          }
          printedRanges.add(PageRange(first, current))
          i++
        }
        val result: Array<PageRange> = printedRanges.toTypedArray()
        callback.onWriteFinished(result)
      } else if (cancellationSignal.isCanceled) {
        // A false result with the signal set, as after the early return, is reported as cancelled
        // rather than failed.
        callback.onWriteCancelled()
      } else {
        callback.onWriteFailed(null)
      }

    }
}
