package app.preferences

import app.holidays.filter.HolidaysFilterFragment

/**
 * Ties the public-holiday filter dialog ([fragment]) to the settings page that opened it
 * ([target]), which lists the widgets to tell when the filter is saved.
 */
class HolidayFilterCallback(val target: SettingsFragment, val fragment: HolidaysFilterFragment)
