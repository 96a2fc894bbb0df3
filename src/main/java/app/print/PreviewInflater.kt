/*
 * Inflates the standard preview layout against a local vertical container and measures it, without
 * returning or attaching the view.
 */
package app.print

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.jalvivex.widgets.presentation.R

suspend fun PdfPrintAdapter.previewInflater() {
    val preview = LinearLayout(densityContext)
    preview.orientation = LinearLayout.VERTICAL
    val inflater =
        densityContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val previewRenderer =
        inflater.inflate(R.layout.widget_print_preview, preview, false)
    PdfPrintAdapter.measureView(this, previewRenderer)
}
