/*
 * A dialog click listener that dispatches on an integer kind and casts the single target to
 * whatever type the chosen action needs. If the target is the wrong type for the kind, the cast
 * throws ClassCastException. Some actions use the clicked position to set a list preference.
 * Others act only on the target: they report a multi-choice selection, reroute a widget settings
 * screen, finish an activity, reset a palette or run a pending action. The fallback branch saves a
 * per-calendar holiday filter and then broadcasts an update to every widget component.
 */
package app.dialog.listeners

import app.actions.holidayId
import app.calendar.CalendarEventsProvider
import app.holidays.filter.HolidayCalendar
import app.holidays.filter.HolidaysFilterFragment
import app.palette.ColorPaletteDialog
import app.preferences.SettingsFragment
import app.premium.PendingActionRunner
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.jalvivex.core.presentation.designsystem.preferences.MaterialListPreference
import com.jalvivex.core.shared.preferences.IntegerListPreference
import app.actions.MultiChoicePreference
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import changelogui.CalendarWidgetHelper
import com.jalvivex.vera.calendarwidgets.activities.DayAndWeekWidgetSettingsActivityImpl

/**
 * Dialog click listener whose action is chosen by [kind]; [target] is the object the action works on.
 */
class ButtonClickHandler(val target: Any, val kind: Int) :
    DialogInterface.OnClickListener {
    /**
     * The position i is read only by kinds 0 and 7, as an index into entryValues, so it must lie
     * within that array.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        when (this.kind) {
            0 -> {
                val target = this.target as IntegerListPreference
                // The stored value is the entry value at the clicked position, so clicking i = 2
                // stores the third entry value.
                target.setValue(target.entryValues[i].toString())
                target.setValueIndex(i)
                di.dismiss()
            }

            1 -> {
                val target2 = this.target as MultiChoicePreference
                // With no callback there is nobody to report to, so the click does nothing.
                val settingsCallback = target2.callback ?: return
                val host = target2.host
                // If host or its items are null, str stays null and the callback receives null
                // rather than an empty string.
                var str: String? = null
                val items = host?.items
                if (items != null) {
                    // Join the selected entries with commas, without a trailing comma
                    val sb = StringBuilder()
                    var i2 = 0
                    while (i2 < items.size) {
                        if (items[i2].selected) {
                            sb.append(items[i2].label)
                            sb.append(",")
                        }
                        i2++
                    }
                    val sb2 = "$sb"
                    // If labels A and C are selected, the builder holds "A,C," and the result is
                    // "A,C". If nothing is selected, the builder is empty, no comma is found, and
                    // the result is "".
                    str = if (sb2.endsWith(",")) {
                        sb2.substring(0, sb2.length - 1)
                    } else {
                        "$sb"
                    }
                }
                settingsCallback.onSelectionChanged(str)
            }

            2 -> {
                val i3 = DayAndWeekWidgetSettingsActivityImpl.DEFAULT_FLAG
                val target3 = this.target as DayAndWeekWidgetSettingsActivityImpl
                di.dismiss()
                // The dialog is dismissed before either branch runs, so it closes whether or not
                // the premium screen opens.
                if (target3.isPremium()) {
                    CalendarWidgetHelper.open(target3)
                } else {
                    target3.refreshBanner()
                }
            }

            3 -> {
                val i4 = CalendarListWidgetSettingsActivityBase.NO_SELECTION
                (this.target as CalendarListWidgetSettingsActivityBase).finish()
            }

            4 -> {
                val target4 = this.target as ColorPaletteDialog
                target4.selectTheme(-1)
                // The listener is optional; the dialog's own theme is reset either way.
                target4.listener?.onThemeSelected(-1)
            }

            5 -> {
                val target5 = this.target as CalendarWidgetHelper
                target5.targetFragment
                target5.activity
                CalendarWidgetHelper.open(target5.activity)
            }

            6 -> {
                // A null target ends the click quietly. A non-null target must be both an Activity
                // and a PendingActionRunner.
                val target6 = (this.target as Activity?) as PendingActionRunner?
                if (target6 == null) {
                    return
                }
                target6.runPendingAction()
            }

            7 -> {
                val target7 = this.target as MaterialListPreference
                target7.setValue(target7.entryValues[i].toString())
                target7.setSelectedIndex(i)
                di.dismiss()
            }

            else -> {
                val target8 = this.target as HolidaysFilterFragment
                // Only unchecked holidays are collected, so the saved value lists the holidays the
                // user turned off.
                val list = target8.holidayAdapter.items.filter {
                    !it.isChecked
                }

                val builder = target8.spinner
                // Without a spinner, position 0 is used, so the first entry of pendingPermissions
                // chooses the calendar.
                val calendarId =
                    (target8.pendingPermissions[(builder?.selectedItemPosition ?: 0)] as HolidayCalendar).calendarId
                val preferences = (target8.holidayRepository.value as CalendarEventsProvider).preferences
                // Each calendar gets its own key; calendar id 5 gives "filter_holidays::5".
                val key = "filter_holidays::$calendarId"
                // When every holiday is checked, null is stored instead of an empty joined string.
                if (list.isEmpty()) {
                    preferences.edit().putString(key, null)
                        .apply()
                } else {
                    // The holiday ids are joined with "::", so ids a and b become "a::b".
                    val joinToString = list.joinToString(
                        separator = "::", transform = holidayId
                    )
                    preferences.edit().putString(key, joinToString)
                        .apply()
                }
                // Without filterSettings the filter is still saved, but no widget is told to
                // redraw.
                val settingsCallback2 = target8.filterSettings ?: return
                val host2 = settingsCallback2.target as SettingsFragment
                val fragment = settingsCallback2.fragment as HolidaysFilterFragment
                // requireActivity throws if the fragment is not attached, so the broadcasts need a
                // live host activity.
                val requireActivity = fragment.requireActivity()
                // Ask every widget provider to redraw with the new filter
                for (componentName in host2.settingsStoreLazy.value.getWidgetComponents(requireActivity)) {
                    val intent = Intent()
                    // The component is named, so its class is not loaded here.
                    intent.component = componentName.componentName
                    // The standard APPWIDGET_UPDATE action, together with the explicit component,
                    // delivers the broadcast to that one provider.
                    intent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                    requireActivity.sendBroadcast(intent)
                }
            }
        }
    }
}
