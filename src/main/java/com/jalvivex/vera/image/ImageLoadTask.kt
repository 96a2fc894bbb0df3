package com.jalvivex.vera.image

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import app.share.decodeSampledBitmap
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Decodes the image [info] names off the main thread and shows it in [view] (an ImageView). With
 * [fitWidth] the image is subsampled toward info's width; an image that cannot be read shows nothing.
 */
@Suppress("DEPRECATION")
class ImageLoadTask(
    private val view: View,
    private val info: ImageInfo?,
    private val fitWidth: Boolean,
) : AsyncTask<String, Void, Bitmap?>() {

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg sources: String?): Bitmap? {
        val context = view.context
        val uri = when {
            info == null || sources.firstOrNull() == null -> return null
            info.path != null -> Uri.fromFile(File(info.path))
            info.url != null -> Uri.parse(info.url)
            else -> Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${info.id}")
        }
        val width = if (fitWidth) info.width else 0
        return try {
            runBlocking { decodeSampledBitmap(context, uri, width, width) }
        } catch (e: Exception) {
            null
        }
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(bitmap: Bitmap?) {
        if (bitmap != null) {
            (view as? ImageView)?.setImageBitmap(bitmap)
        }
    }
}
