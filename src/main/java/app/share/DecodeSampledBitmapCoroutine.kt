/*
 * Decodes an image in two passes over the same URI. The first pass reads only its size, and the
 * second does the full decode using a power-of-two sample size chosen from that size.
 */
package app.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Decodes an image from [uri], subsampling by powers of two toward [reqWidth]×[reqHeight].
 */
suspend fun decodeSampledBitmap(
    context: Context,
    uri: Uri,
    reqWidth: Int,
    reqHeight: Int
): Bitmap? {
    // The bounds-only pass fills outWidth and outHeight without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, opts)
    }

    val (width, height) = opts.outWidth to opts.outHeight
    var inSampleSize = 1
    // A zero size, whether from an unreadable source or a zero request, keeps inSampleSize at 1
    // and decodes at full size.
    if (width != 0 && height != 0 && reqWidth != 0 && reqHeight != 0 &&
        (height > reqHeight || width > reqWidth)
    ) {
        val halfHeight = height / 2
        val halfWidth = width / 2
        // For a 4000x3000 image and a 1000x750 request, the halves are 2000x1500 and the size goes
        // 1 to 2 to 4, then stops at 500<1000.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }

    opts.inSampleSize = inSampleSize
    opts.inJustDecodeBounds = false

    // The stream is opened again because the first one was closed after the bounds pass.
    return context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, opts)
    }
}
