// Stand-in for the host's PDF writer (android.graphics.pdf.PdfDocument), whose native part
// Robolectric lacks: each page is drawn on a bitmap of the page's size, and writeTo writes a PDF
// with one page per finished page, showing that bitmap as a JPEG image.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Bitmaps of finished pages, in order; writeTo turns each into one PDF page.
     */
    private val pages = ArrayList<Bitmap>()
    /**
     * Bitmap of the page that is started but not yet finished; finishPage without a preceding
     * startPage throws on the !!.
     */
    private var current: Bitmap? = null

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        // -1 is 0xFFFFFFFF, opaque white, so areas the app leaves undrawn come out as a white
        // page.
        bitmap.eraseColor(-1)
        current = bitmap
        // The Page is built by reflection around a Canvas on this bitmap, so whatever the app
        // draws on the page's canvas lands in the bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += current!!
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        // obj records the byte offset of each object before writing it; object numbers count from
        // 1, so the catalog is 1 and the page tree 2.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Each page takes three objects after those two: page i is 3+3i, its content stream 4+3i
        // and its image 5+3i, e.g. the second page (i=1) uses 6, 7 and 8.
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        for ((i, bitmap) in pages.withIndex()) {
            val w = bitmap.width
            val h = bitmap.height
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // The content stream scales the unit image square to w by h points at the origin and
            // paints the image named Im.
            val content = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${5 + i * 3} 0 R >> >> /Contents ${4 + i * 3} 0 R >>")
            obj("<< /Length ${content.size} >>", content)
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        // The xref table lists object 0 as the free head, then one entry per object with its
        // 10-digit byte offset; Size is the object count plus one.
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format("%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        // close drops the finished pages, so a later writeTo writes no pages.
        pages.clear()
    }
}
