package app.calendar.theme

import util.DisplayUtils

/** Pixels the month grid keeps clear at the top and bottom for the frame of each widget skin. */
object ColorStyle {
    val darknessTopPadding: Int get() = DisplayUtils.dpToPx(4)
    val darknessBottomPadding: Int get() = DisplayUtils.dpToPx(8)
    val brightnessTopPadding: Int get() = DisplayUtils.dpToPx(4)
    val brightnessBottomPadding: Int get() = DisplayUtils.dpToPx(8)
    val whiteframeBottomPadding: Int get() = DisplayUtils.dpToPx(6)
    val modernBottomPadding: Int get() = DisplayUtils.dpToPx(6)
    val classicBottomPadding: Int get() = DisplayUtils.dpToPx(6)
    val translucentBottomPadding: Int get() = DisplayUtils.dpToPx(6)
    val translucentDarkBottomPadding: Int get() = DisplayUtils.dpToPx(6)
}
