/*
 * Fills an inflated page view for printing. It sets the title, draws a WeekView of the page's date
 * range and events into a bitmap, and shows that bitmap in the image view. It then picks the
 * visible background images by theme number, tints the header, and scales the PDF page canvas.
 */
package app.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvivex.widgets.presentation.R

internal suspend fun PreviewPageData.renderPreviewPage(pageView: View, page: PdfDocument.Page, scale: Float) {
    val layoutTitle = pageView.findViewById<TextView>(R.id.title).apply {
        setTextColor(theme.headerTextColor)
        text = title
    }

    // Apply the Widget renderer
    val renderer =
        WeekView(
            context,
            theme,
            pageView.measuredWidth,
            pageView.measuredHeight,
            timezone
        ).apply {
            syncSettings()
            setDateRange(dateRange)
            setEvents(events)
        }

    // The bitmap uses the measured page size, so pageView must be measured first; a zero width or
    // height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(pageView.measuredWidth, pageView.measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.TRANSPARENT)
    renderer.draw(canvas)

    val imageView = pageView.findViewById<ImageView>(R.id.image)
    val iv = pageView.findViewById<View>(R.id.headerBg) as ImageView
    val bg = pageView.findViewById<View>(R.id.bg) as ImageView
    val skin = pageView.findViewById<View>(R.id.skin) as ImageView

    // Theme numbers outside 0–6 leave all three images with their inflated visibility.
    when (theme.theme) {
        0 -> {
            iv.visibility = View.VISIBLE
            bg.visibility = View.GONE
            skin.visibility = View.GONE
        }
        1, 2,
        3, 4 -> {
            bg.visibility = View.VISIBLE
            iv.visibility = View.GONE
            skin.visibility = View.GONE
        }
        5, 6 -> {
            bg.visibility = View.VISIBLE
            skin.visibility = View.VISIBLE
            iv.visibility = View.GONE
        }
        else -> {}
    }

    val color = theme.headerColor
    // Int.MIN_VALUE means no header color, so the header image keeps its own colors.
    if (color != Int.MIN_VALUE) {
        iv.setColorFilter(color)
    }

    imageView.setImageBitmap(bitmap)
    // The scale only affects later drawing on the page canvas; nothing is drawn on it here.
    page.canvas.scale(scale, scale)
}
