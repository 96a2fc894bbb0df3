package insets

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** The insets controller of a window, which styles its system bars. */
class WindowInsetsHelper(window: Window, decorView: View) {
    val controller: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, decorView)
}
