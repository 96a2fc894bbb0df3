package app.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** The header of a settings screen's widget preview: its background, title and buttons. */
class PreviewHeaderBinding {
    lateinit var headerBg: ImageView
    lateinit var next: ImageView
    lateinit var prev: ImageView
    lateinit var setting: ImageView
    lateinit var title: TextView
    lateinit var today: ImageView
    lateinit var root: ConstraintLayout
}
