package util

import android.content.Context
import android.content.res.Resources

/** Density-independent pixels to pixels. */
object DisplayUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** With the display's density, for code that has no context at hand. */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
