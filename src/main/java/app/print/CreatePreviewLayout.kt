/*
 * Creates an empty vertical LinearLayout in the adapter's density context for stacking previews.
 */
package app.print

import android.widget.LinearLayout

internal suspend fun PdfPrintAdapter.createPreviewLayout(): LinearLayout {
    return LinearLayout(densityContext).apply {
        orientation = LinearLayout.VERTICAL
    }
}
