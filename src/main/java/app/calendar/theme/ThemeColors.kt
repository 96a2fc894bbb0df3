package app.calendar.theme

/** The printed page's colours of a themed widget: index 0 light, 1 dark. */
object ThemeColors {
    val backgroundColors = intArrayOf(-1, 0xFF202124.toInt())
    val headerColors = intArrayOf(0xFFE8EAED.toInt(), 0xFF303134.toInt())
    val gridColors = intArrayOf(0xFFDADCE0.toInt(), 0xFF5F6368.toInt())
    val todayColors = intArrayOf(0xFF1A73E8.toInt(), 0xFF8AB4F8.toInt())
}
