/*
 * Draws month grids into bitmaps and checks them pixel by pixel. Events land in the right day
 * cells, and the day number is drawn in dark text. A long title's colour mark grows with the
 * word-wrap option. It also checks how MonthEventLayout clips a multi-day event when only visible
 * hours are shown. Two tests set the default time zone to UTC, and @After puts the saved zone
 * back.
 */
package app.calendar.month

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.calendar.CalendarEvent
import app.calendar.CalendarUtils
import app.calendar.layout.MonthEventLayout
import app.calendar.list.WidgetThemeLoader
import app.time.DateFormatHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonthByWeekViewTest {
    /**
     * Captured when the test instance is built, so the zone can be restored after a test changes
     * it for the whole process.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    @Test
    fun drawsDayNumbersAndEachEventInItsDayCell() {
        // With UTC as the default zone, the Calendar millis agree with the "UTC" grid start passed
        // to getMonthViewStart.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val context = RuntimeEnvironment.getApplication()
        val theme = WidgetThemeLoader.loadWeekTheme(context, null, 7)
        // clear() drops the current time, so this is midnight UTC on 10 June 2025.
        val june = Calendar.getInstance().apply { clear(); set(2025, Calendar.JUNE, 10) }
        val day10 = CalendarUtils.getJulianDay(june)
        // An all-day event lasting 86,400,000 ms (24 h), so it covers only day10.
        val allDay = CalendarEvent(id = 1, calendarId = 1, title = "Trip", startMillis = june.timeInMillis,
            endMillis = june.timeInMillis + 86_400_000L, startDay = day10, endDay = day10, isAllDay = true,
            color = 0xFF1565C0.toInt(), ownerAccount = "me@example.com")
        // Two days plus ten hours after midnight: 12 June at 10:00 UTC. The event lasts one hour.
        val timedStart = june.timeInMillis + 2 * 86_400_000L + 10 * 3_600_000L
        val timed = CalendarEvent(id = 2, calendarId = 1, title = "Dentist", startMillis = timedStart,
            endMillis = timedStart + 3_600_000L, startDay = day10 + 2, endDay = day10 + 2,
            color = 0xFFC62828.toInt(), ownerAccount = "me@example.com")

        val coordinator = CoordinatorBuilder().apply {
            this.context = context
            themeVO = theme
            width = 700
            height = 600
        }.build()
        coordinator.holidays = arrayListOf(allDay, timed)
        val gridStart = DateFormatHolder.getMonthViewStart(theme.startDayOfWeek, june.timeInMillis, "UTC")
        // Six weekly rows, starting from the grid start computed for the week start the theme
        // uses.
        coordinator.setDisplayRange(6, june.timeInMillis, gridStart)
        val bitmap = Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)
        coordinator.draw(Canvas(bitmap))

        // Sunday first: June 2025 starts on a Sunday, so June 10 is in row 1, column 2.
        assertEquals(Calendar.SUNDAY, theme.startDayOfWeek)
        val layout = coordinator.layoutHelper
        // The rows share the height below the header equally. For example, a 60 px header would
        // give (600 - 60) / 6 = 90 px per row.
        val rowHeight = (600 - coordinator.headerHeight) / 6
        // Counts the pixels passing test within column col's x span, between top (inclusive) and
        // bottom (exclusive).
        fun count(col: Int, top: Int, bottom: Int, test: (Int) -> Boolean): Int {
            var n = 0
            for (x in layout.positionOf(col) until layout.endOf(col)) for (y in top until bottom) {
                if (test(bitmap.getPixel(x, y))) n++
            }
            return n
        }
        // June 1 is a Sunday, so row 0 holds June 1 to 7 and row 1 holds June 8 to 14. In row 1,
        // column 2 is June 10 and column 4 is Thursday June 12.
        val rowTop = coordinator.headerHeight + rowHeight
        val rowBottom = rowTop + rowHeight
        // The blue all-day bar fills June 10's cell but does not spill into June 11. The red timed
        // event appears on June 12, not June 10.
        assertTrue(count(2, rowTop, rowBottom) { it == 0xFF1565C0.toInt() } > 100)
        assertEquals(0, count(3, rowTop, rowBottom) { it == 0xFF1565C0.toInt() })
        assertTrue(count(4, rowTop, rowBottom) { it == 0xFFC62828.toInt() } > 10)
        assertEquals(0, count(2, rowTop, rowBottom) { it == 0xFFC62828.toInt() })
        // The day number "10" is drawn in dark text at the top of its cell.
        assertTrue(count(2, rowTop, rowTop + rowHeight / 4) { Color.red(it) < 80 && Color.blue(it) < 80 } > 10)
    }

    @Test
    fun aLongTitleTakesTheLinesTheWordWrapOptionAllows() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val context = RuntimeEnvironment.getApplication()
        // 10:00 UTC on 10 June; the event lasts one hour.
        val june = Calendar.getInstance().apply { clear(); set(2025, Calendar.JUNE, 10, 10, 0) }
        val day10 = CalendarUtils.getJulianDay(june)
        val event = CalendarEvent(id = 1, calendarId = 1, title = "Quarterly planning with the whole team", startMillis = june.timeInMillis,
            endMillis = june.timeInMillis + 3_600_000L, startDay = day10, endDay = day10, color = 0xFFC62828.toInt())
        // The height of the event's colour mark, by the option.
        fun markHeight(option: Int): Int {
            // Only wordWrapOption changes between calls; the 1500 px height leaves room for tall
            // marks.
            val theme = WidgetThemeLoader.loadWeekTheme(context, null, 7).copy(wordWrapOption = option)
            val coordinator = CoordinatorBuilder().apply { this.context = context; themeVO = theme; width = 700; height = 1500 }.build()
            coordinator.holidays = arrayListOf(event)
            coordinator.setDisplayRange(6, june.timeInMillis, DateFormatHolder.getMonthViewStart(theme.startDayOfWeek, june.timeInMillis, "UTC"))
            val bitmap = Bitmap.createBitmap(700, 1500, Bitmap.Config.ARGB_8888)
            coordinator.draw(Canvas(bitmap))
            // A vertical line two pixels inside column 2, which is June 10's cell. The red pixels
            // on it give the mark's height.
            val x = coordinator.layoutHelper.positionOf(2) + 2
            return (0 until 1500).count { bitmap.getPixel(x, it) == 0xFFC62828.toInt() }
        }
        // The mark is visible at option 0, taller at option 1, and taller still at option 5.
        val one = markHeight(0)
        assertTrue(one > 0)
        assertTrue(markHeight(1) > one)
        assertTrue(markHeight(5) > markHeight(1))
    }

    @Test
    fun visibleHoursOnlyKeepsTheFullDaysOfAnEventRunningPastItsRow() {
        // No default-zone change here: the start Calendar and MonthEventLayout are both given UTC
        // explicitly.
        val context = RuntimeEnvironment.getApplication()
        // Shown hours are 8:00 to 20:00.
        val theme = WidgetThemeLoader.loadWeekTheme(context, null, 7)
            .copy(showVisibleHoursOnly = true, startHour = 8, startMinute = 0, endHour = 20, endMinute = 0)
        // Saturday 14 June 2025 at 22:00 to Thursday 26 June at 6:00, both outside the shown hours.
        val start = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2025, Calendar.JUNE, 14, 22, 0) }
        val day14 = CalendarUtils.getJulianDay(start)
        // 11 * 24 + 8 = 272 h after Saturday 22:00 is Thursday 26 June at 6:00, which is day14 +
        // 12.
        val event = CalendarEvent(id = 1, calendarId = 1, title = "Trip", startMillis = start.timeInMillis,
            endMillis = start.timeInMillis + (11 * 24 + 8) * 3_600_000L, startDay = day14, endDay = day14 + 12)
        val layout = MonthEventLayout(700, theme, "UTC", false, 0)
        // The row from Sunday 15 June: all seven days are full days of the event.
        val row = layout.layoutEvent(day14 + 1, event)
        // The row from Sunday day14 + 1 runs through Saturday day14 + 7, covering the full week.
        assertEquals(listOf(day14 + 1, day14 + 7), listOf(row.startDay, row.endDay))
        // The row from Sunday 22 June: the event ends on Thursday before 8:00, so Wednesday is its last day.
        val last = layout.layoutEvent(day14 + 8, event)
        // Thursday's part, 0:00 to 6:00, lies before 8:00, so the row from day14 + 8 ends on
        // Wednesday, day14 + 11.
        assertEquals(listOf(day14 + 8, day14 + 11), listOf(last.startDay, last.endDay))
    }
}
