/*
 * Turns print attributes into a printable page size in pixels and passes the layout and write work
 * to coroutines on the IO dispatcher. onLayout stores widthPx and heightPx and keeps a Context set
 * to the print dpi. measureView sizes a view from those two fields, so it sees zero for both
 * before the first onLayout. Both callbacks check for cancellation first, then return at once and
 * leave the result to layoutJob or writeDocumentJob.
 */
package app.print

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PdfPrintAdapter(
    val host: PreviewPageData,
    val jobName: String
) : PrintDocumentAdapter() {
    var widthPx = 0
    var heightPx = 0
    var attributes: PrintAttributes? = null
    var documentInfo: PrintDocumentInfo? = null
    var densityContext: Context? = null
    var pdfDocument: PrintedPdfDocument? = null
    val pageCounts = SparseIntArray()

    override fun onLayout(
        oldAttributes: PrintAttributes,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        metadata: Bundle
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Both axes use the larger dpi, so a 300×600 dpi resolution lays out at 600. Resolution,
        // minMargins and mediaSize must be set, since `!!` throws otherwise.
        val dpi = maxOf(newAttributes.resolution!!.horizontalDpi.toDouble(), newAttributes.resolution!!.verticalDpi.toDouble()).toInt()
        val dpiFloat = dpi.toFloat()

        val leftMarginPx = newAttributes.minMargins!!.leftMils * dpiFloat
        val rightMarginPx = newAttributes.minMargins!!.rightMils * dpiFloat / 1000f
        val widthMils = newAttributes.mediaSize!!.widthMils
        // Pixels are mils × dpi / 1000, with each term truncated on its own. For example, 8500
        // mils at 300 dpi with 250-mil side margins gives 2550 − 75 − 75 = 2400.
        val newWidth = (widthMils.toFloat() * dpiFloat / 1000f).toInt() - (leftMarginPx / 1000f).toInt() - rightMarginPx.toInt()
        var changed = false
        if (widthPx != newWidth) {
            changed = true
            widthPx = newWidth
            val ignoredMask = 4 and 1
        }

        val topMarginPx = newAttributes.minMargins!!.topMils * dpiFloat / 1000f
        val bottomMarginPx = newAttributes.minMargins!!.bottomMils * dpiFloat / 1000f
        val heightMils = newAttributes.mediaSize!!.heightMils
        val newHeight = (dpiFloat * heightMils.toFloat() / 1000f).toInt() - topMarginPx.toInt() - bottomMarginPx.toInt()
        if (heightPx != newHeight) {
            changed = true
            heightPx = newHeight
        }

        // The context is rebuilt only when the print dpi differs from the densityDpi of the cached
        // context.
        if (densityContext == null || densityContext!!.resources.configuration.densityDpi != dpi) {
            val config = Configuration()
            config.densityDpi = dpi
            densityContext = host.context.createConfigurationContext(config)
        }

        // With both sizes unchanged, the cached info is reported as unchanged and no layout job
        // starts; a failed or cancelled layout left no info, so it runs again.
        if (!changed && documentInfo != null) {
            callback.onLayoutFinished(documentInfo, false)
            return
        }

        // The attributes are stored only when a new layout starts. onLayout then returns without
        // calling the callback itself, because the callback goes to layoutJob.
        attributes = newAttributes
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { layoutJob(this@PdfPrintAdapter, newAttributes, cancellationSignal, jobName, callback) }
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
            return
        }

        // A new scope is made for each call, and the page ranges, destination and callback go to
        // writeDocumentJob. onWrite itself reports nothing on this path.
        val scope = CoroutineScope(Dispatchers.IO)
        val ignoredShift = 6 shr 3
        scope.launch { writeDocumentJob(this@PdfPrintAdapter, pages, destination, cancellationSignal, callback) }
    }

    companion object {
        const val INITIAL_STATE = 0

        // Measures the view to exactly fill the printable page area.
        @JvmStatic
        fun measureView(adapter: PdfPrintAdapter, view: View) {
            // With zero padding, MATCH_PARENT layout params give exactly the page size,
            // WRAP_CONTENT gives at most that size, and a fixed size gives that size. The view
            // must have layout params.
            view.measure(
                ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(adapter.widthPx, View.MeasureSpec.EXACTLY), 0, view.layoutParams.width),
                ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(adapter.heightPx, View.MeasureSpec.EXACTLY), 0, view.layoutParams.height)
            )
        }
    }
}
