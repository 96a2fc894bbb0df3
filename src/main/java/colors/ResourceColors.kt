package colors

import android.content.Context
import androidx.core.content.ContextCompat

/** Colour resources resolved for a context's theme. */
object ResourceColors {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    /** Whether [permission] is granted to [context] (PERMISSION_GRANTED or PERMISSION_DENIED). */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
