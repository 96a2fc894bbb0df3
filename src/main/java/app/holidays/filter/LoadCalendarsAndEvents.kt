/*
 * Fills the filter dialog: on the IO dispatcher it reads calendars whose owner account matches the
 * holiday pattern, dismisses when there are none, and otherwise stores them in pendingPermissions
 * and lists their names in the spinner. It then loads the first calendar's events, keeping one
 * Holiday per title, and submits them to holidayAdapter. Finally it hooks the spinner so each
 * selection reloads events through loadEventsForCalendar.
 */
package app.holidays.filter

import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.lifecycle.lifecycleScope
import app.calendar.Holiday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun HolidaysFilterFragment.loadCalendarsAndEvents() {
	val calendars = withContext(Dispatchers.IO) {
		val results = mutableListOf<HolidayCalendar>()

		val projection = arrayOf(
			Calendars._ID,
			Calendars.CALENDAR_DISPLAY_NAME
		)

		val selection = "${Calendars.OWNER_ACCOUNT} LIKE ?"
		val selectionArgs = arrayOf("%holiday%") // Equivalent to contains "holiday"

		val cursor = requireContext().contentResolver.query(
			Calendars.CONTENT_URI,
			projection,
			selection,
			selectionArgs,
			null // Default order
		)

		cursor?.use { calendarCursor ->
			val idIndex = calendarCursor.getColumnIndex(Calendars._ID)
			val displayNameIndex = calendarCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)

			while (calendarCursor.moveToNext()) {
				val id = calendarCursor.getLong(idIndex)
				// A null display name becomes an empty string, so the spinner still gets one entry
				// per calendar.
				val displayName = if (calendarCursor.isNull(displayNameIndex)) "" else
					calendarCursor.getString(displayNameIndex).orEmpty()

				results.add(
					HolidayCalendar(
						displayName = displayName,
						calendarId = id
					)
				)
			}
		}

		results
	}

	if (calendars.isEmpty()) {
		dismiss()
		return
	}

	// Spinner positions index this list, so it must keep the order the spinner adapter is built
	// from.
	pendingPermissions.clear()
	pendingPermissions.addAll(calendars)

	val spinnerAdapter = ArrayAdapter(
		requireContext(),
		android.R.layout.simple_spinner_dropdown_item,
		pendingPermissions.map { it.displayName }
	)

	spinner?.adapter = spinnerAdapter

	if (pendingPermissions.isNotEmpty()) {
		val firstCal = pendingPermissions[0]
		val calendarId = firstCal.calendarId

		val holidaysList = withContext(Dispatchers.IO) {
			val uniqueMap = mutableMapOf<String, Holiday>()

			val selectionArgs = arrayOf(calendarId.toString())

			val holidaysViewModel = holidayRepository.value
			val uncheckedTitles: Set<String>? = holidaysViewModel.getUncheckedTitles(calendarId)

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

					// Checked unless the repository lists the title as unchecked; a null set
					// checks every event. For example, with {"Easter"} only Easter rows come out
					// unchecked.
					val isChecked = uncheckedTitles?.contains(title) != true

					// If the title is not already in the map or the new eventDate is earlier
					if (!uniqueMap.containsKey(title) || (dtStart < (uniqueMap[title]?.date
							?: Long.MAX_VALUE))
					) {
						// Rows arrive by ascending start, so the first row per title usually wins:
						// "New Year" at 100 and again at 465 keeps 100.
						uniqueMap[title] =
							Holiday(title = title, date = dtStart, isChecked = isChecked)
					}
				}
			}

			// Ties on date fall back to title, so two holidays both at 100 list "A" before "B".
			uniqueMap.values.sortedWith(compareBy({ it.date }, { it.title }))
		}

		holidayAdapter.submitList(holidaysList)
	}

	spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
		private var loadJob: Job? = null

		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			// Each selection cancels the previous load before starting its own.
			loadJob?.cancel()
			// The launched load reads pendingPermissions at this position when it runs.
			loadJob = lifecycleScope.launch {
				loadEventsForCalendar(position)
			}
		}

		override fun onNothingSelected(parent: AdapterView<*>?) {
		}
	}
}
