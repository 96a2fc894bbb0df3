package theme

import android.content.Context
import app.color.PaletteUtils

/** Colours of the context's (Material) theme. */
class MaterialColorProvider(context: Context) {
    val backgroundColor: Int = PaletteUtils.resolveThemeColor(context, android.R.attr.colorBackground)
}
