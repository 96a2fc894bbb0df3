package app.ui

import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.materialswitch.MaterialSwitch

/** The advanced page of the day-and-week settings screen: midnight move, tap actions and size. */
class SpinnerGroupBinding {
    lateinit var root: FrameLayout
    lateinit var container: FrameLayout
    lateinit var autoAdvancingSwitch: MaterialSwitch
    lateinit var emptyCellTapSpinner: AppCompatSpinner
    lateinit var tapSpinner: AppCompatSpinner
    lateinit var widgetSizeSpinner: AppCompatSpinner
}
