/*
 * Opens a PrintedPdfDocument using the preview context and the adapter's non-null print
 * attributes.
 */
package app.print

import android.print.pdf.PrintedPdfDocument

internal suspend fun PreviewPageData.createPdfDocument(controller: PdfPrintAdapter): PrintedPdfDocument {
    return PrintedPdfDocument(context, controller.attributes!!)
}
