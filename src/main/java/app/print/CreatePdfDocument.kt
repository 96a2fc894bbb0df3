package app.print

import android.print.pdf.PrintedPdfDocument

private suspend fun PreviewPageData.createPdfDocument(controller: PdfPrintAdapter): PrintedPdfDocument {
    // Throws if attributes are unset; the document takes its page size from them.
    return PrintedPdfDocument(context, controller.attributes!!)
}
