package colors

import android.content.Context
import androidx.core.content.ContextCompat

/** Colour resources resolved for a context's theme. */
object ResourceColors {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
