package app.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import provider.FileProviderPaths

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
            val authority = "${context.packageName}.fileprovider"
            val pathStrategy = FileProvider.c(context, authority)
            // The canonical path resolves symlinks and "..", so the root check compares real
            // locations.
            val canonicalPath = try {
                cacheFile.canonicalPath
            } catch (e: IOException) {
                throw IllegalArgumentException("Failed to resolve canonical path for $cacheFile")
            }
            // Pick the longest configured root that contains the file
            var mostSpecific: Map.Entry<String, File>? = null
            // With roots "/data/files" and "/data/files/img", "/data/files/img/a.jpg" matches the
            // second.
            for (root in pathStrategy.roots.entries) {
                val rootPath = root.value.path
                if (FileProviderPaths.isUnderRoot(canonicalPath, rootPath) &&
                    (mostSpecific == null || rootPath.length > mostSpecific.value.path.length)
                ) {
                    mostSpecific = root
                }
            }
            // An unmatched path throws instead of returning null, so callers must handle the
            // exception.
            val root = mostSpecific
                ?: throw IllegalArgumentException("Failed to find configured root that contains $canonicalPath")
            val rootPath = root.value.path
            // Root "/data/files" and "/data/files/pic.jpg" give "pic.jpg", skipping the separator.
            val relativePath = if (rootPath.endsWith("/")) {
                canonicalPath.substring(rootPath.length)
            } else {
                canonicalPath.substring(rootPath.length + 1)
            }
            // The root key is escaped whole; the relative path keeps its "/" separators.
            val encodedPath = Uri.encode(root.key) + "/" + Uri.encode(relativePath, "/")
            Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encodedPath).build()
        }
    }

    sharedUri
}
