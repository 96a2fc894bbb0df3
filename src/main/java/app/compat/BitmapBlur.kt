package app.compat

import android.graphics.Bitmap

/** Box blur of a bitmap, three passes of [radius] each way; the source stays as it is. */
object BitmapBlur {
    @JvmStatic
    fun blur(radius: Int, source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        repeat(3) {
            pass(pixels, tmp, w, h, radius, 1, w)
            pass(tmp, pixels, h, w, radius, w, 1)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Averages each line of [n] pixels over 2·radius+1 neighbours; lines are [lineStep] apart. */
    private fun pass(src: IntArray, dst: IntArray, n: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until n) {
                var a = 0; var r = 0; var g = 0; var b = 0; var count = 0
                for (j in maxOf(0, i - radius)..minOf(n - 1, i + radius)) {
                    val c = src[base + j * step]
                    a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; count++
                }
                dst[base + i * step] = (a / count shl 24) or (r / count shl 16) or (g / count shl 8) or (b / count)
            }
        }
    }
}
