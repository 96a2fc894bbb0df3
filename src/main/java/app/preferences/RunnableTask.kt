package app.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.calendar.CalendarEvent
import app.calendar.CalendarUtils
import app.dialog.listeners.DismissClickListener
import app.menu.ListPopupMenuAdapter
import app.widget.WidgetPreferenceStore
import app.widget.settings2.SettingsDismissListener
import app.widget.settings2.WidgetClickListener2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import java.util.Calendar
import widgetmodel.WidgetComponent

/**
 * Runs one of several unrelated actions chosen by taskId; target and payload are cast to the types
 * that branch expects, so a mismatched pair throws ClassCastException.
 */
class RunnableTask(val target: Any?, val payload: Any?, val taskId: Int) : Runnable
{

    override fun run()
    {
        when (taskId)
        {
            0 ->
            {
                val context: Context = target as FragmentActivity
                val scf: SettingsFragment = payload as SettingsFragment
                val sc: Context = context
                // The three arrays below are index-aligned with widgets, so item i in the dialog
                // is widgets[i].
                val widgets: ArrayList<WidgetComponent> = scf.settingsStoreLazy.value.getWidgetComponents(sc)
                val itemCount: Int = widgets.size
                val itemStrings: Array<String?> = arrayOfNulls(itemCount)
                val itemsCheckedBooleans: BooleanArray = BooleanArray(itemCount)
                val checkedItems: MutableMap<Int, Boolean> = HashMap()
                val pkg: PackageManager = sc.getPackageManager()
                for ((i, cl) in widgets.withIndex())
                {
                    val state: Int = pkg.getComponentEnabledSetting(cl.componentName)
                    // DEFAULT, meaning the state declared in the manifest, counts as enabled, so a
                    // widget never toggled is shown checked.
                    val checked: Boolean =
                        state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    checkedItems.put(i, checked)
                }
                val enabledList = ArrayList<Any?>()
                val disabledList = ArrayList<Any?>()
                for ((i, cl) in widgets.withIndex())
                {
                    itemStrings[i] = cl.label
                    val checked: Boolean = checkedItems.get(i) ?: false

                    if (checked)
                    {
                        enabledList.add(widgets.get(i).componentName)
                    } else
                    {
                        disabledList.add(widgets.get(i).componentName)
                    }

                    itemsCheckedBooleans[i] = checked
                }
                val b = MaterialAlertDialogBuilder(sc)
                val resources: Resources = scf.resources
                b.setTitle(resources.getString(R.string.widgets_to_use))
                b.setMultiChoiceItems(
                    itemStrings,
                    itemsCheckedBooleans,
                    LayoutJob(widgets, enabledList, disabledList)
                )
                b.setPositiveButton(
                    android.R.string.ok,
                    WidgetSettingsClickListener(
                        scf,
                        enabledList,
                        disabledList,
                        0
                    )
                )
                b.setNegativeButton(android.R.string.cancel, DismissClickListener(1))
                val d: AlertDialog = b.create()
                d.setCanceledOnTouchOutside(true)
                d.show()
            }

            2 ->
            {
                val activity: PopupEventListActivity = target as PopupEventListActivity
                // Nothing is built for an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed())
                {
                    val startDay: Calendar = activity.calendar.value as Calendar
                    val firstDayOfWeek: Int = CalendarUtils.getFirstDayOfWeek(startDay)
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(
                        DateUtils.formatDateRange(
                            activity,
                            startDay.getTimeInMillis(),
                            startDay.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                                    or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY
                                    or DateUtils.FORMAT_ABBREV_RELATIVE
                        )
                    )

                    val preferences: WidgetPreferenceStore =
                        activity.emptyView.value as WidgetPreferenceStore

                    val adapter = ListPopupMenuAdapter(
                        activity,
                        R.layout.common_event_layout,
                        payload as List<CalendarEvent>,
                        firstDayOfWeek,
                        (activity.appWidgetId.value as Number).toInt()
                    )
                    // Keys are per widget, e.g. id 7 gives "appwidget7_use_24hour".
                    val use24HourKey: String = String.format(
                        "appwidget%d_use_24hour",
                        (activity.appWidgetId.value as Number).toInt()
                    )
                    val lazyPreferences: Lazy<*> = preferences.preferences
                    // With no saved value, the 24-hour choice follows the device setting.
                    val default24: Boolean = DateFormat.is24HourFormat(activity)
                    val use24Hour: Boolean =
                        (lazyPreferences.value as SharedPreferences).getBoolean(use24HourKey, default24)

                    val selectedKey: String = String.format(
                        "appwidget%d_event_color_highlight_option",
                        (activity.appWidgetId.value as Number).toInt()
                    )

                    // Mode 1 is used when no value is saved for this widget.
                    adapter.displayMode = (lazyPreferences.value as SharedPreferences).getInt(selectedKey, 1)

                    adapter.use24Hour = use24Hour

                    builder.setAdapter(
                        adapter,
                        WidgetClickListener2(adapter, activity, 1)
                    )
                    builder.setPositiveButton(android.R.string.ok, DismissClickListener(4))
                    val dialog: AlertDialog = builder.create()
                    dialog.setOnDismissListener(SettingsDismissListener(activity, 1))
                    dialog.setCanceledOnTouchOutside(true)
                    // Finishing is checked again because the activity can start finishing while
                    // the dialog is built.
                    if (!activity.isFinishing())
                    {
                        dialog.show()
                    }
                    // Stored even when not shown, so eventDialog always refers to the latest
                    // dialog built.
                    activity.dialog = dialog
                }
            }
        }
    }
}
