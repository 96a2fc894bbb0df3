package display

import android.content.Context

object DisplayUtils {
    /** [dp] density-independent pixels in pixels of the screen of [context], rounded. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
