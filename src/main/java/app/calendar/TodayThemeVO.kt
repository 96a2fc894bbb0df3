package app.calendar

/**
 * The today widget's settings: transparency [alpha] (0..255), the icon's vertical offset in pixels,
 * and the icon and bubble scales in percent.
 */
data class TodayThemeVO(val alpha: Int, val yOffset: Int, val scale: Int, val bubbleScale: Int)
