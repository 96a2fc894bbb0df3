package util

import android.content.Context

object DisplayUtils {
    /** [dp] density-independent pixels in pixels, rounded. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
