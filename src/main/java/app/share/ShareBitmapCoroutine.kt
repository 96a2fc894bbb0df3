package app.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Decodes the image at [source], writes it as a JPEG into the app's private files directory
 * and returns a content:// URI for it built from the app's [FileProvider] roots.
 *
 * @param context      Android context.
 * @param source       URI of the original image.
 * @param fileBaseName Base name for the written file (no extension).
 * @return             A [Uri] pointing to the written file, or null if the image could not be decoded.
 */
suspend fun shareBitmap(
    context: Context,
    source: Uri,
    fileBaseName: String
): Uri? = coroutineScope {

    // ── 1. Load bitmap ────────────────────────────────────────────────────────
    val bitmap = withContext(Dispatchers.IO) {
        // A null stream or undecodable data gives a null bitmap, so nothing is written and null is
        // returned.
        context.contentResolver.openInputStream(source)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    } ?: return@coroutineScope null

    val sharedUri = withContext(Dispatchers.Default) {
        withContext(Dispatchers.IO) {
            // ── 2. Write to files directory ──────────────────────────────────
            val cacheFile = File(context.filesDir, "$fileBaseName.jpg")
            // Overwrites any existing file with the same base name.
            FileOutputStream(cacheFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            // ── 3. Build shareable FileProvider URI ──────────────────────────
            // The file must lie under one of the provider's configured roots, or this throws.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cacheFile)
        }
    }

    sharedUri
}

/** The background image copy names [shareBitmap] so. */
suspend fun shareBitmapCoroutine(context: Context, source: Uri, fileBaseName: String): Uri? =
    shareBitmap(context, source, fileBaseName)
