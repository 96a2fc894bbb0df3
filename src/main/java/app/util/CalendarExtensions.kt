package app.util

import java.util.Calendar

fun Calendar.hourOfDay(): Int = get(Calendar.HOUR_OF_DAY)

fun Calendar.minute(): Int = get(Calendar.MINUTE)

/** Moves to 00:00:00.000 of the same day. */
fun Calendar.toStartOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** Moves to 23:59:59.999 of the same day. */
fun Calendar.toEndOfDay() {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}
