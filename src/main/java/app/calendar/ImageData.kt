/*
 * Holds an image's uri string together with an integer version.
 */
package app.calendar

data class ImageData(
    val uri: String,
    val version: Int,
)
