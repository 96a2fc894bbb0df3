/*
 * Fetches the layout inflater from the adapter's density context; a null context throws.
 */
package app.print

import android.content.Context
import android.view.LayoutInflater

internal suspend fun PdfPrintAdapter.getLayoutInflater(): LayoutInflater {
    return densityContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
}
