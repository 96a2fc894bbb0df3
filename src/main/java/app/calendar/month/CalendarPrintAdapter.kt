/*
 * Connects the calendar to the Android print framework. onLayout turns the new print attributes
 * into a printable page size in pixels at the printer's dpi and keeps a context with that density.
 * It then either reports the last documentInfo again or starts a LayoutTask. onWrite starts a
 * WriteTask. Both tasks receive the adapter itself, so its mutable fields are the state shared
 * between layout and write.
 */
package app.calendar.month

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

class CalendarPrintAdapter(val host: PrintContext, printJobName: String) : PrintDocumentAdapter() {

    val pageOffsets = SparseIntArray()

    var attributes: PrintAttributes? = null

    /**
     * Printable width in pixels. It starts at 0, so the first layout counts as a change unless the
     * computed width is also 0.
     */
    var pageWidth: Int = DEFAULT_VALUE

    var pageHeight: Int = DEFAULT_VALUE

    var context: Context? = null

    /**
     * A null value makes onLayout run a fresh LayoutTask even when the page size is unchanged.
     */
    var documentInfo: PrintDocumentInfo? = null

    /**
     * Not assigned in this class; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pdfDocument: PrintedPdfDocument

    val printJobName: String

    companion object {
        private const val DEFAULT_VALUE = 0

        /**
         * Declared as an extension so it can read the adapter's page size. With padding 0, a
         * MATCH_PARENT view gets exactly the page size, a WRAP_CONTENT view gets at most the page
         * size, and a fixed size stays exact. The view must already have layoutParams.
         */
        fun CalendarPrintAdapter.measureView(view: View)
        {
            view.measure(
                ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    DEFAULT_VALUE,
                    view.layoutParams.width), ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec( pageHeight, View.MeasureSpec.EXACTLY), DEFAULT_VALUE, view.layoutParams.height))
        }
    }

    init {
        this.printJobName = printJobName
    }

    override fun onLayout(
        oldAttributes: PrintAttributes,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        metadata: Bundle,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // Uses the larger of the two resolutions, so 300 x 600 dpi gives 600.
        val densityDpi = kotlin.math.max(
            newAttributes.resolution!!.horizontalDpi.toDouble(),
            newAttributes.resolution!!.verticalDpi.toDouble()
        ).toInt()

        val density = densityDpi.toFloat()
        // Mils are thousandths of an inch, so mils * dpi / 1000 gives pixels. At 300 dpi, a width
        // of 8270 mils is 2481 px; with 500-mil side margins (150 px each), the width is 2181 px.
        val marginLeft = newAttributes.minMargins!!.leftMils * density / 1000f
        val marginRight = (newAttributes.minMargins!!.rightMils * density / 1000f).toInt()
        val newWidth = (newAttributes.mediaSize!!.widthMils * density / 1000f).toInt() - marginLeft.toInt() - marginRight
        val widthChanged = pageWidth != newWidth
        if (widthChanged) {
            pageWidth = newWidth
        }

        val marginTop = (newAttributes.minMargins!!.topMils * density / 1000f).toInt()
        val marginBottom = (newAttributes.minMargins!!.bottomMils * density / 1000f).toInt()
        val newHeight = (newAttributes.mediaSize!!.heightMils * density / 1000f).toInt() - marginTop - marginBottom
        val heightChanged = pageHeight != newHeight
        if (heightChanged) {
            pageHeight = newHeight
        }

        // A density context is rebuilt only when there is none yet or the printer dpi has changed.
        if (this.context == null || (this.context?.resources?.configuration?.densityDpi ?: DEFAULT_VALUE) != densityDpi) {
            val configuration = Configuration()
            configuration.densityDpi = densityDpi
            this.context = host.context.createConfigurationContext(configuration)
        }

        // Layout reruns when the page size changed or the last layout left no documentInfo.
        // Otherwise the last documentInfo is reported with changed = false.
        if (widthChanged || heightChanged || documentInfo == null) {
            this.attributes = newAttributes
            val layoutTask = LayoutTask(
                adapter = this,
                attributes = newAttributes,
                cancellationSignal = cancellationSignal,
                printJobName = printJobName,
                callback = callback
            )
            // onLayout returns before the layout is done. The callback and cancellation signal are
            // handed to the task, which reports the result.
            CoroutineScope(Dispatchers.IO).launch(block = layoutTask)
        } else {
            // Passing false tells the framework the content is the same as last time.
            callback.onLayoutFinished(documentInfo, false)
        }
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        // Cancellation is checked here only once, before the task is launched.
        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
            return
        }
        val writeTask = WriteTask(
            adapter = this,
            pages = pages,
            destination = destination,
            cancellationSignal = cancellationSignal,
            callback = callback
        )
        CoroutineScope(Dispatchers.IO).launch(block = writeTask)
    }
}
