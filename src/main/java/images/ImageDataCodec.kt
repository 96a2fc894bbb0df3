/*
 * Encodes a background image's version and URI as one string, and decodes that string back.
 */
package images

import app.calendar.ImageData

/** A background image's stored form: "<version>:<uri>". */
fun encodeImageData(data: ImageData): String = "${data.version}:${data.uri}"

fun decodeImageData(value: String): ImageData? {
    val sep = value.indexOf(':')
    // An empty or non-numeric prefix, or no colon, yields null; "2:a:b" gives version 2 and URI
    // "a:b".
    val version = if (sep > 0) value.substring(0, sep).toIntOrNull() else null
    return if (version == null) null else ImageData(value.substring(sep + 1), version)
}
