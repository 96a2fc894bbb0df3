/*
 * Reloads the holiday list for the calendar at a spinner position: it reads that calendar's events
 * on the IO dispatcher, keeps one Holiday per title with the earliest start, checks it unless the
 * repository lists the title as unchecked, sorts by date then title and submits the result to
 * holidayAdapter.
 */
package app.holidays.filter

import android.provider.CalendarContract.Events
import app.calendar.Holiday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HolidaysFilterFragment.loadEventsForCalendar(index: Int) {
	// The index must be valid in pendingPermissions; the id is read before switching threads.
	val calendarId = pendingPermissions[index].calendarId
	val displayNameToHoliday = withContext(Dispatchers.IO) {
		val uniqueMap = mutableMapOf<String, Holiday>()

		val selectionArgs = arrayOf(calendarId.toString())

		val holidaysViewModel = holidayRepository.value
		val uncheckedTitles: Set<String>? =
			holidaysViewModel.getUncheckedTitles(calendarId)

		val eventCursor = requireContext().contentResolver.query(
			Events.CONTENT_URI,
			eventColumns,
			"calendar_id = ?",
			selectionArgs,
			"${Events.DTSTART} ASC" // Sort by start date
		)

		eventCursor?.use { cursor ->
			val titleIndex = cursor.getColumnIndex(Events.TITLE)
			val startDateIndex = cursor.getColumnIndex(Events.DTSTART)

			while (cursor.moveToNext()) {
				val title = cursor.getString(titleIndex)
				val dtStart = cursor.getLong(startDateIndex)
				val isChecked = uncheckedTitles?.contains(title) != true

				// If the title is not already in the map or the new eventDate is earlier
				if (!uniqueMap.containsKey(title) || (dtStart < (uniqueMap[title]?.date
						?: Long.MAX_VALUE))
				) {
					uniqueMap[title] =
						Holiday(title = title, date = dtStart, isChecked = isChecked)
				}
			}
		}

		uniqueMap.values.sortedWith(compareBy({ it.date }, { it.title }))
	}

	// submitList also replaces the adapter's items copy.
	holidayAdapter.submitList(displayNameToHoliday)
}
