package app.calendar.theme

/**
 * Default colours of the day-and-week widget's parts and the printed month page, indexed by colour scheme: 0 light, 1 dark.
 * Used where the widget's theme leaves a colour unset (Int.MIN_VALUE).
 */
object ThemeColors {
    val textColors = intArrayOf(0xFF212121.toInt(), 0xFFFFFFFF.toInt())
    val headerColors = intArrayOf(0xFFF5F5F5.toInt(), 0xFF303030.toInt())
    val headerTextColors = intArrayOf(0xFF616161.toInt(), 0xFFBDBDBD.toInt())
    val gridColors = intArrayOf(0xFF9E9E9E.toInt(), 0xFF757575.toInt())
    val todayColors = intArrayOf(0xFFEEEEEE.toInt(), 0xFF2A2A2A.toInt())
    val backgroundColors = intArrayOf(0xFFFFFFFF.toInt(), 0xFF1E1E1E.toInt())
}
