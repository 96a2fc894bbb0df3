package app.util

import chips.ChipGroupHolder

/** Hands the palette dialog's picked theme to [callback]. */
class CallbackAdapter(private val callback: (Any?) -> Unit) : ChipGroupHolder {
    override fun onThemeSelected(theme: Int) {
        callback(theme)
    }
}
