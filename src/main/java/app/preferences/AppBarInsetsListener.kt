package app.preferences

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps an edge-to-edge screen clear of the system bars: the app bar is padded by the status bar,
 * the bottom container by the navigation bar. [sides] is a WindowInsetsCompat.Type mask of the
 * bars taken into account.
 */
class AppBarInsetsListener(
    private val appbar: View,
    private val bottomContainer: View,
    private val sides: Int,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(sides)
        appbar.setPadding(bars.left, bars.top, bars.right, 0)
        bottomContainer.setPadding(bars.left, 0, bars.right, bars.bottom)
        return insets
    }
}
